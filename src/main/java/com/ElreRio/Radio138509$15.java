package com.ElreRio;

final class Radio138509$15 implements TrackResolver.FetchListener {
    final Radio138509 radio;	final AudioItem item;

    Radio138509$15(final Radio138509 radio,final AudioItem item) { this.radio = radio;  this.item = item; }

    @Override
    public final void onResolved(final ListenerStats info) { radio.showTrackInfo(item, info); }

    /**
     * Only result codes -3 and -1 store the uri; other failures leave lastBadHtml unchanged.
     */
    @Override
    public final void onResolveError(final String uri,final int responseCode) {
	
		// keeps the requested uri for result codes -3 and -1
		if ((responseCode == -3) || (responseCode == -1))
			radio.lastBadHtml = uri;
	
	}
	
}
