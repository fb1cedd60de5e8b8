/*
 * Runnable that closes the activity's dialog 3 and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542401ErrorToastRunnable implements Runnable
{
    final Audio542401 activity;

    @Override
	public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio542401ErrorToastRunnable(Audio542401 audio542401)
    {
        super();
        activity = audio542401;
    }
}
