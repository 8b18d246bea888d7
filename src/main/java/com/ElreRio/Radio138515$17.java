/*
 * Runnable bound to one Radio138515 screen and one AudioItem that opens dialog 2 with only the
 * item's title and description, clearing the artist, album, year and Shoutcast fields. Unlike the
 * callback with info, it prepares the dialog before setting those fields.
 */
package com.ElreRio;

final class Radio138515$17 implements Runnable {
    final Radio138515 owner;
    final AudioItem item;

    Radio138515$17(Radio138515 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();

        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
