package com.ElreRio;

final class Radio138516$15 implements TrackResolver.FetchListener {
	final Radio138516 this$0;
	final AudioItem val$item;
	
	Radio138516$15(Radio138516 paramRadio138516, AudioItem paramAudioItem) {
		this.this$0 = paramRadio138516;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void onResolved(ListenerStats paramListenerStats) {
		// Passes the item captured at creation together with the fetched stats.
		this.this$0.showTrackInfo(this.val$item, paramListenerStats);
		return;
	}
	
	@Override
	public final void onResolveError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the requested uri. Every error ends the lookup with the
		// "unable to get track info" toast.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.this$0.lastBadHtml = paramString;
		}
		this.this$0.clearTrackInfoState();
		new Radio138516$18(this.this$0).run();
	}
}
