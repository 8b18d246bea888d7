/*
 * Runnable that removes dialog 3 on its Radio138515 owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138515$18 implements Runnable {
    final Radio138515 owner;

    Radio138515$18(Radio138515 owner) { this.owner = owner; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
