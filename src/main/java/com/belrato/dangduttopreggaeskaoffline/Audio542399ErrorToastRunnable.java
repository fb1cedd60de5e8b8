/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying that track info could
 * not be retrieved.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio542399ErrorToastRunnable implements Runnable {
  final Audio542399 owner;

  Audio542399ErrorToastRunnable(Audio542399 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
