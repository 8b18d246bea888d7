package com.ElreRio;

final class TrackInfoFetchListener implements TrackResolver.FetchListener {
	private final Radio138507 radio;
	private final AudioItem item;

	TrackInfoFetchListener(Radio138507 radio138507, AudioItem item) {
		radio = radio138507;
		this.item = item;
	}

	@Override
	public final void onStatsReceived(ListenerStats info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onFetchResult(String html, int retries) {
		// Only retry values -3 and -1 keep the HTML; any other value leaves lastBadHtml as it was.
		if (retries == -3 || retries == -1) radio.lastBadHtml = html;
	}
}
