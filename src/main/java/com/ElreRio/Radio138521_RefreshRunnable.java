/*
 * Replaces dialog 3 with dialog 2, showing only the item's title and description and clearing the
 * artist, album, year and shoutcast fields before the views are updated.
 */
package com.ElreRio;

final class Radio138521_RefreshRunnable implements Runnable {
	final Radio138521 owner;
	final AudioItem item;

	Radio138521_RefreshRunnable(Radio138521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
};
