package com.ElreRio;

final class Radio138516$17 implements Runnable {
	final Radio138516 this$0;
	final AudioItem val$item;

	Radio138516$17(Radio138516 paramRadio138516, AudioItem paramAudioItem) {
		this.this$0 = paramRadio138516;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's title and description. Unlike the callback path,
		// prepareTrackInfoDialog runs here before the fields are set.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
