package com.ElreRio;

final class Radio138509$15 implements StreamInfoTask.FetchListener {
    final Radio138509 radio;	final AudioItem item;

    Radio138509$15(final Radio138509 radio,final AudioItem item) { this.radio = radio;  this.item = item; }

    @Override
    public final void onInfoFetched(final AudioInfo info) { Radio138509.access$3100(radio, item, info); }

    /**
     * Only result codes -3 and -1 store the HTML; other failures leave lastBadHtml unchanged.
     */
    @Override
    public final void onFetchFailed(final String lastHtml,final int responseCode) {
	
		// keeps the returned HTML for result codes -3 and -1
		if ((responseCode == -3) || (responseCode == -1))
			radio.lastBadHtml = lastHtml;
	
	}
	
}
