package com.ElreRio;

final class Radio138521_FetchListener implements TrackResolver.FetchListener {
	final Radio138521 owner;
	final AudioItem item;

	Radio138521_FetchListener(Radio138521 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(ListenerStats listenerStats) {
		owner.showTrackInfo(item, listenerStats);
	}
	
	@Override
	public final void onResolveError(String uri, int statusCode) {
		// Only status codes -3 and -1 keep the requested uri on the owner. Other errors are
		// dropped.
		if (statusCode == -3 || statusCode == -1)
			owner.lastBadHtml = uri;
	}
};
