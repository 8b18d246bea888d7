/*
 * Closes dialog 3 on the given Radio138514 activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.ElreRio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	TrackInfoFailedRunnable(final Radio138514 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Radio138514 radio;
}
