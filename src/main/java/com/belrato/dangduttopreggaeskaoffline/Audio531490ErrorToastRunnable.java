package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531490ErrorToastRunnable implements Runnable {
    final /* synthetic */ Audio531490 this$0;

    Audio531490ErrorToastRunnable(Audio531490 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast; a duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
