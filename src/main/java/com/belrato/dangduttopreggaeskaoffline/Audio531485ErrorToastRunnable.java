/*
 * When run, it removes dialog 3 from the activity and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531485ErrorToastRunnable implements Runnable {
	final Audio531485 outer;

	Audio531485ErrorToastRunnable(Audio531485 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// track info wait dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
