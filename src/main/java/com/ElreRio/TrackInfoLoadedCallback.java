/*
 * Fills the track info fields of a Radio138504 from the AudioItem and a fetched TrackInfo, then
 * replaces the fetching dialog with the track info dialog.
 */
package com.ElreRio;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio138504 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio138504 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo parsedResult)
    {
        // dialog 3: fetching track info, dialog 2: track info
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (parsedResult != null)
        {
            radio.trackInfoArtist = parsedResult.artist;
            radio.trackInfoAlbum = parsedResult.album;
            radio.trackInfoYear = parsedResult.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoUi();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
