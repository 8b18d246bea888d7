package com.ElreRio;

/**
 * Callback for a track-info fetch on one AudioItem; the item is captured so the result can be
 * matched to it.
 */
final class Shoutcastradio_1591455519_f14126de05$15 implements TrackResolver.FetchListener{
	final Shoutcastradio_1591455519_f14126de05 activity;
	final AudioItem item;

	Shoutcastradio_1591455519_f14126de05$15(Shoutcastradio_1591455519_f14126de05 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolved(ListenerStats info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onResolveError(String uri, int code) {
		// Only codes -3 and -1 store the requested uri; any other error code leaves lastBadHtml
		// unchanged. Every error ends the lookup with the "unable to get track info" toast.
		if (code == -3 || code == -1) {
			this.activity.lastBadHtml = uri;
		}
		this.activity.resetTrackInfo();
		new Shoutcastradio_1591455519_f14126de05$18(this.activity).run();
	}
}
