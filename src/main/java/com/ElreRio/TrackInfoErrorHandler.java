/*
 * Runs when track info can't be fetched: it removes dialog 3 from the radio and shows a long
 * toast.
 */
package com.ElreRio;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
	private final Radio138507 radio;

	TrackInfoErrorHandler(Radio138507 radio138507) {
		radio = radio138507;
	}

	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
