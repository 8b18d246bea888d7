package com.ElreRio;

final class TrackInfoReadyCallback implements TrackInfoCallback {

	final Radio138505 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(final Radio138505 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// Clear the previous track info
		owner.clearTrackInfo();
		// Store the title of the provided AudioItem
		owner.trackInfoTitle = item.title;
		// Check if any Artist info was provided
		if(trackInfo != null) {
			// A null trackInfo gives empty strings, so values from a previous item never remain.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always empty here.
		owner.trackInfoShoutcast = "";
		// Store the provided Stream description
		owner.trackInfoDescription = item.description;
		// Show the track info
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		// The dialog is prepared only after the fields are filled and the view refreshed.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
