/*
 * Posted as a Runnable, it removes the activity's dialog 3 and then shows a long toast saying
 * track info could not be obtained.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531488ErrorToastRunnable
  implements Runnable
{
  final Audio531488 activity;
  
  Audio531488ErrorToastRunnable(Audio531488 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // removeDialog discards the stored dialog, so a later showDialog(3) builds a fresh one.
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
