/*
 * Fills the owner's track-info fields from a fetched TrackInfo and the item's title and
 * description, then closes dialog 3 and opens dialog 2; here prepareTrackInfoDialog runs after the
 * fields are set.
 */
package com.ElreRio;

final class Radio138521_TrackInfoCallback implements TrackInfoCallback {
	final Radio138521 owner;
	final AudioItem item;

	Radio138521_TrackInfoCallback(Radio138521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;

		// A null result clears artist, album and year instead of failing.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
};
