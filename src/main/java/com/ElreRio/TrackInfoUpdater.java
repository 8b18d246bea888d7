/*
 * Shows track info built only from the item's title and description: it clears the artist, album,
 * year and shoutcast fields, stops the track-info timer, starts the metadata timer and replaces
 * dialog 3 with dialog 2.
 */
package com.ElreRio;

final class TrackInfoUpdater implements Runnable {
	private final Radio138507 radio;
	private final AudioItem item;

	TrackInfoUpdater(Radio138507 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		radio.stopTrackInfoTimer();
		radio.startMetadataTimer();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.getTrackInfoStringBuilder();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
