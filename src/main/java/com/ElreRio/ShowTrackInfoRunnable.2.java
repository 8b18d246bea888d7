/*
 * Shows the track-info dialog from the item alone, with artist, album, year and shoutcast blank;
 * unlike ShowTrackInfoCallback, it prepares the dialog before the fields are filled.
 */
package com.ElreRio;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio138511 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio138511 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
