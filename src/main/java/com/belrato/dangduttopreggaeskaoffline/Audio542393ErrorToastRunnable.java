package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542393ErrorToastRunnable implements Runnable {
    
    final Audio542393 this$0;
    
    
    Audio542393ErrorToastRunnable(Audio542393 activity)
    {
        this$0 = activity;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
