/*
 * Closes dialog 3 on the given radio and shows a long toast saying track info could not be
 * retrieved.
 */
package com.ElreRio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio138517 radio;
    
    TrackInfoErrorRunnable(final Radio138517 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
