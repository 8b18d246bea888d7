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
	public final void onFetched(AudioInfo info) {
		Shoutcastradio_1591455519_f14126de05.access$3100(this.activity, this.item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message; any other error code leaves trackInfoError
		// unchanged.
		if (code == -3 || code == -1) {
			this.activity.trackInfoError = message;
		}
	}
}
