package com.ElreRio;

final class Radio138520$15 implements TrackResolver.FetchListener 
{
	final Radio138520 radio;
	final AudioItem item;
	
	Radio138520$15(Radio138520 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ListenerStats stats) 
	{
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onResolveError(String uri, int errorType) 
	{
		// Only error types -3 and -1 keep the uri on the activity; other errors are
		// ignored.
		if (errorType == -3 ||
			errorType == -1)
		{
			radio.lastBadHtml = uri;
		}
	}
}
