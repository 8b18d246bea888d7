package com.ElreRio;

final class TrackFetchListener implements TrackResolver.FetchListener
{
    final Radio138517 radio;
    final AudioItem item;
    
    TrackFetchListener(final Radio138517 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResolved(ListenerStats stats)
    {
        this.radio.showTrackInfo(this.item, stats);
    }
    
    @Override
    public final void onResolveError(String uri, int errorCode)
    {
        // Only codes -3 and -1 keep the uri on the radio. Any other error is dropped with
        // no effect.
        if (errorCode == -3 || errorCode == -1)
        {
            this.radio.lastBadHtml = uri;
        }
    }
}
