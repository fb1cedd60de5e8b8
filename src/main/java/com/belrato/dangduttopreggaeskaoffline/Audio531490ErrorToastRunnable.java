/*
 * Closes dialog 3 on Audio531490 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531490ErrorToastRunnable implements Runnable {
    final /* synthetic */ Audio531490 activity;

    Audio531490ErrorToastRunnable(Audio531490 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
