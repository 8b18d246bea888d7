/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138518$18
  implements Runnable
{
  final Radio138518 radio;

  Radio138518$18(Radio138518 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
