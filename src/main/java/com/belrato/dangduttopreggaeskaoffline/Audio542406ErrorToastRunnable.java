/*
 * When run, removes dialog 3 from the host and shows a long toast saying track info could not be
 * fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542406ErrorToastRunnable implements Runnable {

	/**
	 * Store the host activity
	 */
	final Audio542406 audio;

	Audio542406ErrorToastRunnable(Audio542406 audio) {

		this.audio = audio;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
