/*
 * When run, it removes dialog 3 from the activity and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531482ErrorToastRunnable implements Runnable {
 final Audio531482 activity;

    
    Audio531482ErrorToastRunnable(Audio531482 audio531482) {
this.activity = audio531482;
    }

     @Override
     public final void run() {
activity.removeDialog(3);
Toast.makeText(activity, R.string.unable_to_get_track_info,
    Toast.LENGTH_LONG).show();
    }

}
