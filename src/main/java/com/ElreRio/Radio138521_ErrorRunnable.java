/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138521_ErrorRunnable implements Runnable {
	final Radio138521 owner;

	Radio138521_ErrorRunnable(Radio138521 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
