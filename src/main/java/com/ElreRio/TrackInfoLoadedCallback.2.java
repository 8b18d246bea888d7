/*
 * Fills the radio's track-info fields from a fetched TrackInfo plus the item's own title and
 * description, then opens dialog 2 after closing dialog 3 and cancelling the fetch.
 */
package com.ElreRio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	TrackInfoLoadedCallback(final Radio138514 radio,
			                final AudioItem item) {		
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.cancelTrackInfoFetch();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings instead of failing; the
		// shoutcast field is cleared in both cases.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
		    radio.trackInfoAlbum = trackInfo.album;
		    radio.trackInfoYear = trackInfo.year;
		} else {
		    radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoState();
		radio.showDialog(2);
	}
	
	private final Radio138514 radio;
	private final AudioItem item;
}
