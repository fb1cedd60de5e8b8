/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message; no track-info
 * fields of the activity are touched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable
   implements Runnable
{
   final Audio531495 outer;

   TrackInfoErrorRunnable(Audio531495 activity)
   {
     this.outer = activity;
   }

   @Override
   public final void run()
   {
     this.outer.removeDialog(3);
     Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
