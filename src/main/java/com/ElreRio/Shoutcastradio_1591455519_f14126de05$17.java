/*
 * Opens track-info dialog 2 for an item without any lookup data: it closes dialog 3, clears the
 * artist, album, year and Shoutcast fields, keeps only the item's title and description, and shows
 * the dialog.
 */
package com.ElreRio;

final class Shoutcastradio_1591455519_f14126de05$17 implements Runnable{
	final Shoutcastradio_1591455519_f14126de05 activity;
	final AudioItem item;

	Shoutcastradio_1591455519_f14126de05$17(Shoutcastradio_1591455519_f14126de05 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		// The dialog is prepared before the fields below are filled in.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
