/*
 * Fills the activity's track-info fields from a looked-up result, or with blank artist, album and
 * year when the result is null, then swaps dialog 3 for dialog 2.
 */
package com.ElreRio;

final class Radio138520$16 implements TrackInfoCallback
{
	final Radio138520 radio;
	final AudioItem item;
	
	Radio138520$16(Radio138520 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo shoutcastTrackInfo) 
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (shoutcastTrackInfo != null)
		{
			radio.trackInfoArtist = shoutcastTrackInfo.artist;
			radio.trackInfoAlbum = shoutcastTrackInfo.album;
			radio.trackInfoYear = shoutcastTrackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared even when a result arrived, because only artist, album and year are taken from
		// it.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoText();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoState();
		radio.showDialog(2);
	}
}
