/*
 * Shows the track-info dialog for an item without any looked-up details: dialog 3 is closed, only
 * the title and description are filled, and dialog 2 is shown.
 */
package com.ElreRio;

final class Radio138509$17 implements Runnable {
	final Radio138509 radio;	final AudioItem item;

	Radio138509$17(final Radio138509 radio, final AudioItem item) { this.radio = radio;  this.item = item; }

	@Override
	public final void run() {
	
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	
	}
	
}
