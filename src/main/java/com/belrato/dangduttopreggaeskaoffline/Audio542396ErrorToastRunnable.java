/*
 * Closes the activity's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542396ErrorToastRunnable implements Runnable {
    final Audio542396 outer;

    Audio542396ErrorToastRunnable(Audio542396 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // removeDialog also discards the cached dialog, so a later showDialog(3) builds it anew.
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
