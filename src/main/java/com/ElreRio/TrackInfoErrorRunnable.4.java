package com.ElreRio;

import android.widget.Toast;

/** Removes the track info dialog and shows an error toast. */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio138527 radio;

    TrackInfoErrorRunnable(Radio138527 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Only the dialog is removed. The track info fields and showingTrackInfo keep their
        // previous values.
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
