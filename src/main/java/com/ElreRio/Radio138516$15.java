package com.ElreRio;

final class Radio138516$15 implements TrackResolver.FetchListener {
	final Radio138516 this$0;
	final AudioItem val$item;
	
	Radio138516$15(Radio138516 paramRadio138516, AudioItem paramAudioItem) {
		this.this$0 = paramRadio138516;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void onStatsFetched(ListenerStats paramListenerStats) {
		// Passes the item captured at creation together with the fetched stats.
		Radio138516.access$3100(this.this$0, this.val$item, paramListenerStats);
		return;
	}
	
	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the error text; every other code is ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.this$0.lastBadHtml = paramString;
		}
	}
}
