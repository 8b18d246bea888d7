/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138528$18
implements Runnable
{
  final Radio138528 this$0;
  
  Radio138528$18(Radio138528 radio)
  {
    this$0 = radio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
