/*
 * When run, it removes dialog 3 from the activity and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531487ErrorToastRunnable implements Runnable {
	final Audio531487 activity;
    
    Audio531487ErrorToastRunnable(Audio531487 audio) {
    	activity = audio;
    }
	
	@Override
	public final void run() {
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
