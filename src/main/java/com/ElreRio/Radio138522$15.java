package com.ElreRio;

final class Radio138522$15 implements TrackResolver.FetchListener {
    final Radio138522 radio;
    final AudioItem item;
    
    Radio138522$15(final Radio138522 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onFetchFailed(final String lastBadHtml, final int resultCode) {
        // Only result codes -3 and -1 record the HTML. Other failures leave lastBadHtml as it was.
        if (resultCode == -3 || resultCode == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onStatsFetched(final ListenerStats listenerStats) {
        // Hands the stats together with the item they were fetched for.
        Radio138522.access$3100(this.radio, this.item, listenerStats);
    }
}
