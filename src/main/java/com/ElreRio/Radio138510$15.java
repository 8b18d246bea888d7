package com.ElreRio;

/**
 * Callback for fetching one audio item.
 */
final class Radio138510$15 implements TrackResolver.FetchListener {
    final Radio138510 outer;
    final AudioItem item;
    
    Radio138510$15(final Radio138510 radio, final AudioItem item) {
        super();
        outer = radio;
        this.item = item;
    }
    
    @Override
    public final void onResolved(final ListenerStats result) {
        // Passes the item and the fetched result to the outer activity.
        outer.showTrackInfo(item, result);
    }
    
    @Override
    public final void onResolveError(final String uri, final int n) {
        // Only these two codes store the requested uri in lastBadHtml. Every error ends the
        // lookup with the "unable to get track info" toast.
        if (n == -3 || n == -1) {
            outer.lastBadHtml = uri;
        }
        outer.resetTrackInfo();
        new Radio138510$18(outer).run();
    }
}
