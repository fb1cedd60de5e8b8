package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio531489 audio;

	TrackInfoErrorRunnable(Audio531489 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first so it is not left open behind the toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
