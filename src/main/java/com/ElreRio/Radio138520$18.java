/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138520$18 implements Runnable
{
	final Radio138520 radio;
	
	Radio138520$18(Radio138520 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
