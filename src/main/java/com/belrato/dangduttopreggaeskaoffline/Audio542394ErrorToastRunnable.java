/*
 * Closes the activity's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542394ErrorToastRunnable implements Runnable {
    final /* synthetic */ Audio542394 activity;

    Audio542394ErrorToastRunnable(Audio542394 audio542394) {
    	this.activity = audio542394;
    }

	@Override
	public final void run() {
		// removeDialog also discards the cached dialog, so a later showDialog(3) builds it anew.
		this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
