package com.ElreRio;

final class Radio138521_FetchListener implements ListenerailabilityFetcher.FetchListener {
	final Radio138521 owner;
	final AudioItem item;

	Radio138521_FetchListener(Radio138521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoFetched(ListenerStats listenerStats) {
		owner.showTrackInfo(item, listenerStats);
	}
	
	@Override
	public final void onFetchError(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML on the owner. Other errors are
		// dropped.
		if (statusCode == -3 || statusCode == -1)
			owner.lastBadHtml = html;
	}
};
