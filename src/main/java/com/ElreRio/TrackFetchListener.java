package com.ElreRio;

final class TrackFetchListener implements ListenerStatsFetcher.FetchListener
{
    final Radio138517 radio;
    final AudioItem item;
    
    TrackFetchListener(final Radio138517 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onStatsFetched(ListenerStats stats)
    {
        this.radio.defaultTrackFetchListener(this.item, stats);
    }
    
    @Override
    public final void onError(String errorHtml, int errorCode)
    {
        // Only codes -3 and -1 keep the error HTML on the radio. Any other error is dropped with
        // no effect.
        if (errorCode == -3 || errorCode == -1)
        {
            this.radio.lastBadHtml = errorHtml;
        }
    }
}
