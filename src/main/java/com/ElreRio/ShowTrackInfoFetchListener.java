package com.ElreRio;

/**
 * Passes fetched info to the owner. Errors only record the message.
 */
final class ShowTrackInfoFetchListener implements TrackResolver.FetchListener {

    final Radio138511 owner;
    final AudioItem item;
    
    ShowTrackInfoFetchListener(Radio138511 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(AudioInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String msg, int statusCode) {
        // Only status codes -3 and -1 keep the message. Any other error is dropped without a
        // trace.
        if ((statusCode == -3) || (statusCode == -1)) {
            owner.lastErrorHtml = msg;
        }
    }

}
