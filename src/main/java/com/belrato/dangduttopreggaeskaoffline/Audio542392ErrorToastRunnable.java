/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast; no fields or flags
 * on the activity change.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542392ErrorToastRunnable implements Runnable
{
	final Audio542392 audio;

	Audio542392ErrorToastRunnable(Audio542392 audio)
	{
		super();

		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Removes dialog 3; a toast duration of 1 is Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
};
