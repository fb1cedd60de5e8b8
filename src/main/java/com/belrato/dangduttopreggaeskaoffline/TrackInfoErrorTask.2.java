/*
 * Removes the owner's dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
   final Audio542397 owner;
   
   TrackInfoErrorTask(Audio542397 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() 
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
