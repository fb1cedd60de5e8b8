/*
 * Removes dialog 3 and shows a long toast saying the track information could not be fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {
    final AudioActivity owner;

    TrackInfoErrorRunnable(AudioActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
