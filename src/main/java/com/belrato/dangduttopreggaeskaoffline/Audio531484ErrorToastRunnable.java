/*
 * When run, it removes dialog 3 from the activity and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

final class Audio531484ErrorToastRunnable implements Runnable {
  final Audio531484 audio;
  
  Audio531484ErrorToastRunnable(final Audio531484 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
