/*
 * When run, it removes dialog 3 from the activity and then shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

/**
 * Reports an error reading track info.
 */
final class Audio531486ErrorToastRunnable implements Runnable
{
    final Audio531486 outer;
    
    Audio531486ErrorToastRunnable(final Audio531486 audio531486) {
        super();
        this.outer = audio531486;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
