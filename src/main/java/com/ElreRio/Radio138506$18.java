/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138506$18 implements Runnable
{
  Radio138506$18(Radio138506 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }

  private final Radio138506 radio;
}
