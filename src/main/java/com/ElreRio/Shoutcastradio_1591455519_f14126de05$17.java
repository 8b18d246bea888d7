package com.ElreRio;

final class Shoutcastradio_1591455519_f14126de05$17 implements Runnable{
	final Shoutcastradio_1591455519_f14126de05 activity;
	final AudioItem item;

	Shoutcastradio_1591455519_f14126de05$17(Shoutcastradio_1591455519_f14126de05 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Shoutcastradio_1591455519_f14126de05.access$5200(this.activity);
		Shoutcastradio_1591455519_f14126de05.access$5400(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Blanked so nothing from a previously shown track remains.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoGenre = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.description;
		Shoutcastradio_1591455519_f14126de05.access$5000(this.activity);
		this.activity.trackInfoAvailable = true;
		this.activity.showDialog(2);
	}
}
