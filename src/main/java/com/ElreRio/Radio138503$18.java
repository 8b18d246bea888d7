/*
 * Closes dialog 3 and shows the unable-to-get-track-info toast after a failed track lookup.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138503$18
	implements Runnable
{
  final Radio138503 outer;
  
  Radio138503$18(Radio138503 radio138503)
  {
	  outer = radio138503;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
