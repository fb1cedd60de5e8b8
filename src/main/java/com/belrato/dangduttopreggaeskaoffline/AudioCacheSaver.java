/*
 * onStartCommand first puts the service in the foreground with buildNotification's notification.
 * onHandleIntent then runs on the worker thread: it looks up the map in AudioCacheService by name,
 * writes it through write and broadcasts a reply that carries the same filename.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the index map registered with AudioCacheService under FILENAME to the file of that name
 * in the app's files, and answers SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.belrato.dangduttopreggaeskaoffline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they run in the foreground. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /** Writes to FILENAME + ".tmp" first and renames it over the index file. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // Serialised in full before any file is opened, so a JSON failure leaves both the index
        // and the temporary file untouched.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        File file = context.getFileStreamPath(filename);
        File tmp = context.getFileStreamPath(filename + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // Readers open only the final name, so they see the old or the new content, never a
        // partial write; a failed rename deletes the temp file and keeps the old index.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super.onStartCommand queues the intent, so the service is in the foreground
        // before work starts; each start reuses the same notification id.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Starts as ERROR so a name with no registered map is answered with ERROR and nothing is
        // written.
        String reply = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, filename, map);
                reply = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                reply = BROADCAST_ERROR;
            }
        }
        Intent msg = new Intent(reply);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
