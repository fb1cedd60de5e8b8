/*
 * Closes dialog 3 on Audio531492 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531492ErrorToastRunnable implements Runnable {
    final Audio531492 owner;

    Audio531492ErrorToastRunnable(Audio531492 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
