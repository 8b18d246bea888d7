package com.ElreRio;

final class Radio138503$15 implements TrackResolver.FetchListener
{
	final Radio138503 outer;
	final AudioItem item;

	Radio138503$15(Radio138503 radio138503, AudioItem audioitem1)
	{
		super();
		outer = radio138503;
		item = audioitem1;
	}

	@Override
	public final void onResolved(ListenerStats trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onResolveError(String uri, int error)
	{
		// Only error codes -3 and -1 keep the requested uri in lastBadHtml. Every error ends the
		// lookup with the "unable to get track info" toast.
		if (error == -3 || error == -1)
		{
			outer.lastBadHtml = uri;
		}
		outer.resetTrackInfo();
		new Radio138503$18(outer).run();
	}
}
