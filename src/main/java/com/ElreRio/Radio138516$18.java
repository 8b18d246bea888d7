/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ElreRio;

import android.widget.Toast;

final class Radio138516$18 implements Runnable {
	final Radio138516 this$0;

	Radio138516$18(Radio138516 paramRadio138516) {
		this.this$0 = paramRadio138516;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
