package com.ElreRio;

final class Shoutcastradio_1591455519_f14126de05$16 implements TrackInfoCallback{
	final Shoutcastradio_1591455519_f14126de05 activity;
	final AudioItem item;

	Shoutcastradio_1591455519_f14126de05$16(Shoutcastradio_1591455519_f14126de05 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and year cleared to empty
		// strings rather than left from an earlier track.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The Shoutcast text is always reset, so no text from a previous track carries over.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		// Every trackInfo field is assigned before showDialog(2) runs.
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
