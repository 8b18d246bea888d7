/*
 * Swaps dialog 3 for dialog 2 and fills the track info fields from a received TrackInfo, taking
 * the title and description from the stored item and artist, album and year from the result.
 */
package com.ElreRio;

/** Shows the received track info in the track info dialog. */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio138527 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio138527 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo traq) {
        radio.removeDialog(3);
        radio.clearPendingTrackInfo();

        radio.trackInfoTitle = item.title;

        if (traq != null) {
            radio.trackInfoArtist = traq.artist;
            radio.trackInfoAlbum = traq.album;
            radio.trackInfoYear = traq.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Shoutcast stays blank on both branches, since TrackInfo supplies no value for it here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.updateNowPlayingView();
        radio.showDialog(2);
    }
}
