package com.ElreRio;

/** Callback for the track stats fetch: shows the stats, or keeps the response text on some errors. */
final class StatsFetchListener implements TrackResolver.FetchListener {
    final Radio138527 radio;
    final AudioItem item;

    StatsFetchListener(Radio138527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStats(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml. Every other code is
        // ignored.
        if (errorCode == -3
                || errorCode == -1) {
            radio.lastBadHtml = badHtml;
        }
    }
}
