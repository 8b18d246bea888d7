/*
 * Fills the activity's track-info fields from a fetched TrackInfo plus the item's own title and
 * description, then shows dialog 2 in place of dialog 3. With null info the artist, album and year
 * are blank, and the shoutcast field is always blank.
 */
package com.ElreRio;

final class Radio138516$16 implements TrackInfoCallback {
	final Radio138516 this$0;
	final AudioItem val$item;

	Radio138516$16(Radio138516 paramRadio138516, AudioItem paramAudioItem) {
		this.this$0 = paramRadio138516;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		// Runs after the fields and views are set.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
