package com.ElreRio;

/**
 * Callback for fetching one audio item.
 */
final class Radio138510$15 implements Fetcher.FetchListener {
    final Radio138510 outer;
    final AudioItem item;
    
    Radio138510$15(final Radio138510 radio, final AudioItem item) {
        super();
        outer = radio;
        this.item = item;
    }
    
    @Override
    public final void onFetched(final FetchResult result) {
        // Passes the item and the fetched result to the outer activity.
        Radio138510.access$3100(outer, item, result);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only these two codes store lastBadHtml. Other error codes are ignored.
        if (n == -3 || n == -1) {
            outer.lastBadHtml = lastBadHtml;
        }
    }
}
