/*
 * Runs on the owner activity to swap dialog 3 for dialog 2, filling the track info from the item's
 * own title and description only.
 */
package com.ElreRio;

final class TrackInfoFallbackRunnable implements Runnable {

	final AudioItem item;
	final Radio138505 owner;
	
	TrackInfoFallbackRunnable(final Radio138505 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		// Show only the title and description of the item
		owner.trackInfoTitle = item.title;
		// Fields the item cannot supply get empty strings, as in the ready callback when no track
		// info arrives.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
