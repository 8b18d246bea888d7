/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the owner.
 */
package com.ElreRio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio138511 owner;
    
    TrackInfoErrorRunnable(Radio138511 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
