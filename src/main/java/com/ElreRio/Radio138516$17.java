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
		// access$5400 runs here before the fields are set.
		this.this$0.removeDialog(3);
		Radio138516.access$5200(this.this$0);
		Radio138516.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio138516.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
