/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and the shoutcast field empty.
 */
package com.ElreRio;

final class Radio138510$17 implements Runnable {
    final Radio138510 outer;
    final AudioItem item;
    
    Radio138510$17(final Radio138510 radio, final AudioItem item) {
        super();
        outer = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Unlike Radio138510$16, the dialog is prepared before the fields are set.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoYear = (outer.trackInfoAlbum = (outer.trackInfoArtist = ""));
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
