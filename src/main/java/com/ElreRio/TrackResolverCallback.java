package com.ElreRio;

final class TrackResolverCallback implements TrackResolver.FetchListener
{
	final Radio138504 radio;
	final AudioItem item;
	
	TrackResolverCallback(Radio138504 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void onResolved(ListenerStats result)
    {
        radio.showTrackInfo(item, result);
    }
	
	@Override
	public final void onResolveError(String uri,
			int event)
	{
		// Only events -3 and -1 keep the requested uri in lastBadHtml; other events leave it
		// unchanged.
		if (event == -3 || event == -1)
			radio.lastBadHtml = uri;
	}
}
