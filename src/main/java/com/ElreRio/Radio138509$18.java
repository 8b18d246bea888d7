/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138509$18 implements Runnable {
	final Radio138509 radio;  Radio138509$18(final Radio138509 radio) { this.radio = radio; }
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
