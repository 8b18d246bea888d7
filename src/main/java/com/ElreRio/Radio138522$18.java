/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138522$18 implements Runnable {
    final Radio138522 radio;
    
    Radio138522$18(final Radio138522 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
