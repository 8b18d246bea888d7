/*
 * Runs as a task that removes dialog 3 from the held Radio138508, then shows a long toast saying
 * track info could not be fetched.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138508$18 implements Runnable {
	final Radio138508 radio;
	
	Radio138508$18(Radio138508 radio) { this.radio = radio; }
	
	@Override public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
	}
}
