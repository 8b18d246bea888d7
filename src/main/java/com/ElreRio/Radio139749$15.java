package com.ElreRio;

final class Radio139749$15 implements TrackResolver.FetchListener
{
	final Radio139749 outer;
	final AudioItem item;

	Radio139749$15(
		Radio139749 activity,
		AudioItem i)
	{
		this.outer = activity;
		this.item = i;
	}
	
    @Override
	public final void onResolved(ListenerStats listenerStats)
	{
		outer.showTrackInfo(
			item, 
			listenerStats);
	}
	
    @Override
	public final void onResolveError(
		String uri,
		int errorCode)
	{
		// Only error codes -3 and -1 keep the requested uri on the activity. Every other error is
		// dropped without any change to the UI.
		if (errorCode == -3 ||
    		errorCode == -1)
    	{
    		outer.lastBadHtml = uri;
    	}
	}
}
