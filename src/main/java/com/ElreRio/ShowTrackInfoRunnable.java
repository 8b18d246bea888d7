/*
 * Fills the track info fields of a Radio138504 from the AudioItem's title and description only,
 * leaving the other fields empty, then replaces the fetching dialog with the track info dialog.
 */
package com.ElreRio;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio138504 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio138504 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void run()
    {
        // dialog 3: fetching track info, dialog 2: track info
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
