package com.ElreRio;

final class Radio138522$15 implements TrackResolver.FetchListener {
    final Radio138522 radio;
    final AudioItem item;
    
    Radio138522$15(final Radio138522 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResolveError(final String uri, final int resultCode) {
        // Only result codes -3 and -1 record the uri. Other failures leave lastBadHtml as it was.
        if (resultCode == -3 || resultCode == -1) {
            this.radio.lastBadHtml = uri;
        }
    }
    
    @Override
    public final void onResolved(final ListenerStats listenerStats) {
        // Hands the stats together with the item they were fetched for.
        this.radio.showTrackInfo(this.item, listenerStats);
    }
}
