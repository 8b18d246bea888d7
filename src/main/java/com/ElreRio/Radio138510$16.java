/*
 * Takes the lookup result for one AudioItem, clears the outer screen's track info, fills it from
 * the result and the item, then closes dialog 3 and opens dialog 2.
 */
package com.ElreRio;

final class Radio138510$16 implements TrackInfoCallback {
    final Radio138510 outer;
    final AudioItem item;
    
    Radio138510$16(final Radio138510 radio, final AudioItem item) {
        super();
        outer = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings.
            outer.trackInfoYear = (outer.trackInfoAlbum = (outer.trackInfoArtist = ""));
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
