/*
 * Closes the fetching dialog and shows a long toast saying the track info could not be obtained.
 */
package com.ElreRio;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Radio138504 radio;
	
	TrackInfoFailureRunnable(Radio138504 radio)
	{
		this.radio = radio;
	}
	
	@Override
    public final void run()
    {
        // dialog 3: fetching track info
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
