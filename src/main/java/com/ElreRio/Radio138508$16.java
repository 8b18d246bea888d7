package com.ElreRio;

final class Radio138508$16 implements TrackInfoCallback {
	final AudioItem item;
	final Radio138508 radio;
	
	Radio138508$16(Radio138508 radio, AudioItem item) { this.radio = radio; this.item = item; }
	
	@Override public final void onTrackInfo(TrackInfo info)
	{
		//Dismiss the "loading..." modal dialog.
		radio.removeDialog(3);
		//Clear data from previously fetched stream info, if any.
		radio.resetTrackInfo();
		//Fill the view with current localized or server-parsed track data.
		radio.trackInfoTitle = item.title; //Always shows the item title as default track title.
		if (info != null)
		{
			// With server data present, the artist, album and year come from it.
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			// Without server data these become empty strings rather than null. They are filled
			// before refreshTrackInfoViews, so the views and the dialog show the new values.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		//Show the actual dialog with the static information.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
