package com.ElreRio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio138505 owner;
	
	TrackInfoErrorRunnable(final Radio138505 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed. The stored track info fields are left unchanged.
		owner.removeDialog(3);
		// Show a toast that info could not be fetched
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
