/*
 * Fills the radio's track-info fields for one AudioItem once a TrackInfo arrives, then shows the
 * track-info dialog. Title and description always come from the item. Artist, album and year come
 * from trackInfo, or become empty strings when it is null. The shoutcast field is cleared in both
 * cases.
 */
package com.ElreRio;

final class Radio138522$16 implements TrackInfoCallback {
    final Radio138522 radio;
    final AudioItem item;
    
    Radio138522$16(final Radio138522 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
