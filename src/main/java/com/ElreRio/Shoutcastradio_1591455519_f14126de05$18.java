/*
 * Ends a failed track-info lookup by closing dialog 3 and showing the unable-to-get-track-info
 * message as a long toast.
 */
package com.ElreRio;

import android.widget.Toast;

final class Shoutcastradio_1591455519_f14126de05$18 implements Runnable{
	final Shoutcastradio_1591455519_f14126de05 activity;

	Shoutcastradio_1591455519_f14126de05$18(Shoutcastradio_1591455519_f14126de05 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
