/*
 * Turns a fetched track-info result into the owner's track-info dialog: it removes dialog 3,
 * resets and fills the owner's fields from the item and, when present, the info, binds views,
 * marks info as showing and opens dialog 2.
 */
package com.ElreRio;

final class ShowTrackInfoCallback implements TrackInfoCallback {

    final Radio138511 owner;
    final AudioItem item;
    
    ShowTrackInfoCallback(Radio138511 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving them to resetTrackInfo.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
