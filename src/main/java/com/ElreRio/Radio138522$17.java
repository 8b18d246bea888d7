/*
 * Shows the track-info dialog for one AudioItem with only its title and description, and leaves
 * artist, album, year and shoutcast empty.
 */
package com.ElreRio;

final class Radio138522$17 implements Runnable {
    final Radio138522 radio;
    final AudioItem item;
    
    Radio138522$17(final Radio138522 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        // Unlike the TrackInfoCallback path, this one prepares the dialog before the fields are
        // set.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
