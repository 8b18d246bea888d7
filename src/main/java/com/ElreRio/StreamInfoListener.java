package com.ElreRio;

/**
 * Forwards fetch results to the owning Radio138505 for one AudioItem.
 */
final class StreamInfoListener implements TrackResolver.FetchListener {
	final Radio138505 owner;
	final AudioItem item;
	
	StreamInfoListener(final Radio138505 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResolved(ListenerStats result) {
		// Show the fetched stream info
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onResolveError(String uri, int code) {
		// Only codes -3 and -1 keep the requested uri. Any other code leaves the previous
		// lastBadHtml in place.
		switch (code) {
			case -3:
			case -1:
				// Keep the uri that gave these result codes
				owner.lastBadHtml = uri;
				break;
		}
	}
}
