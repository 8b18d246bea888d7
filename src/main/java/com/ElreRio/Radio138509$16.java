/*
 * Handles a track-info lookup result by closing dialog 3, filling the radio object's track-info
 * fields from the result and the item, and then preparing and showing dialog 2.
 */
package com.ElreRio;

final class Radio138509$16 implements TrackInfoCallback {
	final Radio138509 radio;	final AudioItem item;

	Radio138509$16(final Radio138509 radio, final AudioItem item) { this.radio = radio;  this.item = item; }

	@Override
	public final void onTrackInfo(final TrackInfo res) {
	
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
	
		// A null result still leads to the dialog, with only the title and description filled.
		if (res != null) {
			radio.trackInfoArtist = res.artist;
			radio.trackInfoAlbum = res.album;
			radio.trackInfoYear = res.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
	
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	
	}
	
}
