package com.ElreRio;

/**
 * Passes fetched info to the owner. Errors only record the requested uri.
 */
final class ShowTrackInfoFetchListener implements TrackResolver.FetchListener {

    final Radio138511 owner;
    final AudioItem item;
    
    ShowTrackInfoFetchListener(Radio138511 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(ListenerStats info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onResolveError(String uri, int statusCode) {
        // Only status codes -3 and -1 keep the requested uri. Any other error is dropped without a
        // trace.
        if ((statusCode == -3) || (statusCode == -1)) {
            owner.lastErrorHtml = uri;
        }
    }

}
