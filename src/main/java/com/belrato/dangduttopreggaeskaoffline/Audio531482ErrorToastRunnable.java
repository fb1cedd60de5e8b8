package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531482ErrorToastRunnable implements Runnable {
 final Audio531482 this$0;

    
    Audio531482ErrorToastRunnable(Audio531482 audio531482) {
this.this$0 = audio531482;
    }

     /**
      * Must run on a thread with a Looper, since a Toast is created here.
      */
     @Override
     public final void run() {
this$0.removeDialog(3);
Toast.makeText(this$0, R.string.unable_to_get_track_info,
    Toast.LENGTH_LONG).show();
    }

}
