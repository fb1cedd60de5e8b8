/*
 * Runnable that removes dialog 3 on the given Audio542403 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio542403 audio;
	
	TrackInfoFailedRunnable(Audio542403 audio) { 
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
