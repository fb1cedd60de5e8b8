/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string;
 * run it on the main thread, since it touches dialogs and shows a Toast.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542393ErrorToastRunnable implements Runnable {
    
    final Audio542393 activity;
    
    
    Audio542393ErrorToastRunnable(Audio542393 activity)
    {
        this.activity = activity;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
