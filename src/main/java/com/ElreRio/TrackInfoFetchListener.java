package com.ElreRio;

final class TrackInfoFetchListener implements TrackResolver.FetchListener {
	private final Radio138507 radio;
	private final AudioItem item;

	TrackInfoFetchListener(Radio138507 radio138507, AudioItem item) {
		radio = radio138507;
		this.item = item;
	}

	@Override
	public final void onResolved(ListenerStats info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onResolveError(String uri, int code) {
		// Only codes -3 and -1 keep the uri; any other value leaves lastBadHtml as it was.
		if (code == -3 || code == -1) radio.lastBadHtml = uri;
	}
}
