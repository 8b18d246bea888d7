/*
 * Track-info callback bound to one Radio138515 screen and one AudioItem. It removes dialog 3 and
 * hides the loading indicator, then fills the owner's track-info fields from the item and the
 * returned info. After a refresh it marks the info as showing and opens dialog 2.
 */
package com.ElreRio;

final class Radio138515$16 implements TrackInfoCallback {
    final Radio138515 owner;
    final AudioItem item;

    Radio138515$16(Radio138515 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.hideTrackInfoLoading();
        owner.trackInfoTitle = item.title;

        // A null info leaves artist, album and year as empty strings, so the dialog still opens
        // with the item's title and description.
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

        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
