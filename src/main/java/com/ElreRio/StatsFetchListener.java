package com.ElreRio;

/** Callback for the track stats fetch: shows the stats, or keeps the requested uri on some errors. */
final class StatsFetchListener implements TrackResolver.FetchListener {
    final Radio138527 radio;
    final AudioItem item;

    StatsFetchListener(Radio138527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onResolveError(String uri, int errorCode) {
        // Only error codes -3 and -1 keep the requested uri in lastBadHtml. Every other code is
        // ignored.
        if (errorCode == -3
                || errorCode == -1) {
            radio.lastBadHtml = uri;
        }
    }
}
