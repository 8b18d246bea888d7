/*
 * Handles a track-info lookup result by filling the radio's track-info fields from the stored item
 * and the returned TrackInfo, stopping the track-info timer, starting the metadata timer and
 * showing dialog 2 in place of dialog 3.
 */
package com.ElreRio;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	private final Radio138507 radio;
	private final AudioItem item;

	TrackInfoCallbackHandler(Radio138507 radio138507, AudioItem item) {
		radio = radio138507;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.stopTrackInfoTimer();
		radio.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.getTrackInfoStringBuilder();
		radio.showingTrackInfo = true;
		radio.startMetadataTimer();
		radio.showDialog(2);
	}
}
