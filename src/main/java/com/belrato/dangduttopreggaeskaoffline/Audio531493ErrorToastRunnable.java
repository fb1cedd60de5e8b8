package com.belrato.dangduttopreggaeskaoffline;

import android.widget.Toast;

/**
* Closes the progress dialog and reports that no track info could be fetched.
*/
final class Audio531493ErrorToastRunnable implements Runnable {
final  Audio531493 owner;
Audio531493ErrorToastRunnable(Audio531493 audio531493)
{
  owner = audio531493;
}

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG, so the message stays on screen longer.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
