package com.ElreRio;

final class Radio138508$15 implements TrackResolver.FetchListener {
	final AudioItem item;
	final Radio138508 radio;
	
	Radio138508$15(Radio138508 radio, AudioItem item) { this.radio = radio; this.item = item; }
	
	@Override public final void onResolved(ListenerStats info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override public final void onResolveError(String uri, int errorType)
	{
		// Only error types -3 and -1 keep the uri in lastBadHtml; other errors leave it
		// unchanged.
		if (errorType == -3 ||
			errorType == -1) {
			radio.lastBadHtml = uri;
		}
	}
}
