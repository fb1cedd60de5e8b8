/*
 * Reports a failed track-info lookup on the activity: dialog 3 is removed first, then a long toast
 * shows the track-info failure message.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531494ErrorToastRunnable implements Runnable {
   
   final Audio531494 activity;

   Audio531494ErrorToastRunnable(Audio531494 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // 1 is Toast.LENGTH_LONG; dialog 2 is not shown here.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
