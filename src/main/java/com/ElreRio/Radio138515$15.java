/*
 * Fetch callback bound to one Radio138515 screen and one AudioItem: success hands the stats to
 * showTrackInfo, and error types -3 and -1 record the uri in lastBadHtml, while other types are
 * ignored.
 */
package com.ElreRio;

final class Radio138515$15 implements TrackResolver.FetchListener {
    final Radio138515 owner;
    final AudioItem item;

    Radio138515$15(Radio138515 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onResolved(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onResolveError(String uri, int errorType) {
        if (errorType == -3 || errorType == -1) {
            owner.lastBadHtml = uri;
        }
    }
}
