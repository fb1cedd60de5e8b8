package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542394ErrorToastRunnable implements Runnable {
    final /* synthetic */ Audio542394 this$0;

    Audio542394ErrorToastRunnable(Audio542394 audio542394) {
    	this.this$0 = audio542394;
    }

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
