package com.ElreRio;

/**
 * Forwards fetch results to the owning Radio138505 for one AudioItem.
 */
final class StreamInfoListener implements StreamInfoFetcher.FetchListener {
	final Radio138505 owner;
	final AudioItem item;
	
	StreamInfoListener(final Radio138505 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoFetched(ListenerStats result) {
		// Show the fetched stream info
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onHtmlResult(String html, int code) {
		// Only codes -3 and -1 keep the HTML. Any other code leaves the previous lastBadHtml in
		// place.
		switch (code) {
			case -3:
			case -1:
				// Keep the HTML returned with these result codes
				owner.lastBadHtml = html;
				break;
		}
	}
}
