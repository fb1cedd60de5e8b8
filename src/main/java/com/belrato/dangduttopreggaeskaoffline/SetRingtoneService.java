/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent checks the
 * item, that it is not a live stream and that external storage is mounted. setSound then copies
 * the bytes that open supplies, writes or updates the media-store row for the copy's path and
 * makes that row the system default for the type. Each non-null intent ends with one local
 * broadcast, RINGTONE_SET or ERROR, which echoes the requested type.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (bundled asset,
 * cached file or download) into the public folder of that sound type, adds it to the media store
 * (or updates its entry) and sets it as the default. Answers with RINGTONE_SET or ERROR, both carrying the type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix that makes the extra and action names specific to this service.
     */
    private static final String P = "com.belrato.dangduttopreggaeskaoffline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = P + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = P + "ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to ringtone, and the same value is echoed in the reply.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String error = null;
        // The checks run in order and the first one that fails supplies the message; a file is
        // written only when all of them pass.
        if (item == null) {
            error = getString(R.string.error_could_not_get_selected_item);
        } else if (item.type.isLiveStream()) {
            error = getString(R.string.unable_to_set_live_stream, getSoundName(type));
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            error = getString(R.string.unable_to_set_no_external_storage, getSoundName(type));
        } else {
            try {
                // A null folder becomes empty, which open reads as an asset at the root of the
                // assets.
                setSound(item, folder == null ? "" : folder, type);
            } catch (IOException | RuntimeException e) {
                error = item.uri + ": " + e;
            }
        }
        if (error != null) {
            Log.w(TAG, error);
        }
        // Sent in both cases. Because of CATEGORY_DEFAULT, a receiver's filter must include that
        // category to match.
        Intent reply = new Intent(error == null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            // Any other value, TYPE_RINGTONE included, is named ringtone.
            default:
                return getString(R.string.ringtone);
        }
    }

    /** Copies the track into the sound type's folder, enters it in the media store and makes it the default. */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Same three-way choice as getSoundName: TYPE_ALARM gives the Alarms folder, and any
        // unknown type gives Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        // A uri with no last segment, such as one that ends at the host, gets the name sound.mp3.
        // An existing file with the same name is overwritten.
        File file = new File(dir, name == null || name.isEmpty() ? "sound.mp3" : name);
        // Both streams are closed even when the copy throws.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        // The extension comes from the file name, e.g. song.ogg gives ogg and its MIME type. An
        // unknown extension falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag for the requested type is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // Looks up an existing row for the same path, so a repeated request updates that row
        // instead of inserting a second one.
        try (Cursor cursor = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                resolver.update(uri, values, null, null);
            }
        }
        if (uri == null) {
            uri = resolver.insert(table, values);
        }
        // Insert can return null; this turns that into an exception so the caller replies ERROR.
        if (uri == null) {
            throw new IOException("The media store refused " + path);
        }
        // Must come last, because the default points at the media-store uri, which exists only
        // after the update or insert.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The track's bytes: the asset in the playlist's folder, the cached file, or the file downloaded from its uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder songs and uri a.mp3 give songs/a.mp3; an empty folder gives a.mp3.
            return getAssets().open(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // The map entry alone is not enough: the file must also exist on disk, otherwise the track
        // is downloaded again.
        if (cache != null && cache.isInCache(item.uri) && new File(cache.getFilePath(item.uri)).isFile()) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // 15 s limits for connecting and for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        // Integer division keeps the status class: 200 or 206 gives 2 and passes, 404 gives 4 and
        // fails.
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        // Closed by the try-with-resources in setSound.
        return connection.getInputStream();
    }
}
