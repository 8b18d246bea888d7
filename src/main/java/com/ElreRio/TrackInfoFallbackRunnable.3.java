/*
 * Swaps dialog 3 for dialog 2 with title-only track info: the item supplies the title and
 * description, while artist, album, year and shoutcast are left blank before the views are
 * refreshed.
 */
package com.ElreRio;

/** Shows title-only track info. */
final class TrackInfoFallbackRunnable implements Runnable {
    final Radio138527 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio138527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearPendingTrackInfo();

        radio.updateNowPlayingView();

        radio.trackInfoTitle = item.title;
        // Fields this path has no data for get empty strings, not null.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
