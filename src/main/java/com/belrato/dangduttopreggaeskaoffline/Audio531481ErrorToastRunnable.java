/*
 * Posted runnable for the Audio531481 screen: it removes dialog 3, then shows a long toast saying
 * the track info could not be fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531481ErrorToastRunnable implements Runnable {
    final Audio531481 audio;

    Audio531481ErrorToastRunnable(Audio531481 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
