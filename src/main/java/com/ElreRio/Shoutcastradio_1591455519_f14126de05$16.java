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
		Shoutcastradio_1591455519_f14126de05.access$5200(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and genre cleared to empty
		// strings rather than left from an earlier track.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoGenre = trackInfo.genre;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
		}
		// Comment is always reset, so no text from a previous track carries over.
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.description;
		Shoutcastradio_1591455519_f14126de05.access$5000(this.activity);
		// Every trackInfo field is assigned before showDialog(2) runs.
		this.activity.trackInfoAvailable = true;
		Shoutcastradio_1591455519_f14126de05.access$5400(this.activity);
		this.activity.showDialog(2);
	}
}
