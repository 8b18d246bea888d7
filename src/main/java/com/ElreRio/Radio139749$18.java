/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio139749$18 implements Runnable
{
	final Radio139749 outer;

	Radio139749$18(Radio139749 activity)
	{
		this.outer = activity;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
	    Toast.makeText(
	    		outer, 
	    		R.string.unable_to_get_track_info,
	    		Toast.LENGTH_LONG)
	    .show();
	}
}
