package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531494ErrorToastRunnable implements Runnable {
   
   final Audio531494 this$0;

   Audio531494ErrorToastRunnable(Audio531494 this$0) {
      this.this$0 = this$0;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG; dialog 2 is not shown here.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
