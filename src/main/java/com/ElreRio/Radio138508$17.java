package com.ElreRio;

final class Radio138508$17 implements Runnable {
	final AudioItem item;
	final Radio138508 radio;
	
	Radio138508$17(Radio138508 radio, AudioItem item) { this.radio = radio; this.item = item; }
	
	@Override public final void run()
	{
		//Dismiss the "loading..." modal dialog.
		radio.removeDialog(3);
		//Clear data from previously fetched stream info, if any.
		radio.resetTrackInfo();
		//Fill the view with the current localized track data without waiting for any server query.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title; //Always shows the item title as default track title.
		// No server query is made here, so artist, album and year are always empty and only the
		// item's title and description are shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		//Show the actual dialog with the static information.
		radio.showDialog(2);
	}
}
