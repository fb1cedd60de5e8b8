/*
 * Removes a managed dialog from the activity and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Activity audio;

	TrackInfoErrorRunnable(Activity audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
