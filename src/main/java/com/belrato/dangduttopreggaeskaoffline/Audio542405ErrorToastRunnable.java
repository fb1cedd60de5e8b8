/*
 * Runnable that removes dialog 3 from the Audio542405 screen and shows a long toast saying the
 * track info could not be got.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542405ErrorToastRunnable implements Runnable {

    final Audio542405 outer;

    Audio542405ErrorToastRunnable(Audio542405 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
