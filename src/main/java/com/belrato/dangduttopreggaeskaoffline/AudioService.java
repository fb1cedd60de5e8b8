package com.belrato.dangduttopreggaeskaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the current playlist in the background. */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by the playlist managers when a playlist file has been loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers when a playlist has been expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
