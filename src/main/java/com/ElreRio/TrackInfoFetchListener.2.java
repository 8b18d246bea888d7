/*
 * Receives listener-stats fetch results for one audio item and shows them with that item's track
 * info on success.
 */
package com.ElreRio;

final class TrackInfoFetchListener implements ListenerStatsFetcher.FetchListener {
	final Radio138514 radio;
	final AudioItem item;
	
	TrackInfoFetchListener(final Radio138514 radio,
			               final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onFetched(final ListenerStats listenerStats) {
		radio.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(final String errMsg, final int loadState) {
		// Only load states -3 and -1 keep the error text in lastBadHtml; other errors are ignored.
		if ((loadState == -3) || (loadState == -1)) {
			radio.lastBadHtml = errMsg;
		}
	}
}
