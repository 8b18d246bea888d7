/*
 * Shows track info for an item without fetched data: closes dialog 3, cancels the fetch and resets
 * state, then sets title and description with the other fields empty and opens dialog 2.
 */
package com.ElreRio;

final class TrackInfoReadyRunnable implements Runnable {
	TrackInfoReadyRunnable(final Radio138514 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoFetch();
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	private final Radio138514 radio;
	private final AudioItem item;
}
