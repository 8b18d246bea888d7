/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long unable-to-get-track-info
 * toast.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138510$18 implements Runnable {
    final Radio138510 outer;
    
    Radio138510$18(final Radio138510 radio) {
        super();
        outer = radio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
