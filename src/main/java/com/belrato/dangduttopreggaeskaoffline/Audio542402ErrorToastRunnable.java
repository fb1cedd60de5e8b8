/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542402ErrorToastRunnable implements Runnable {

    final Audio542402 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio542402ErrorToastRunnable(Audio542402 audio542402)
    {
        activity = audio542402;
    }
}
