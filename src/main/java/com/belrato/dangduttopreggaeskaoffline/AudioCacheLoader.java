/*
 * Requests are handled one at a time on the IntentService worker thread. onHandleIntent checks
 * that the file exists, parses it through read into an AudioCacheMap and hands the map to
 * AudioCacheService, then sends a local broadcast whose action gives the outcome.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads an index file of the offline cache, registers the map with AudioCacheService under the
 * file's name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.belrato.dangduttopreggaeskaoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.belrato.dangduttopreggaeskaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.belrato.dangduttopreggaeskaoffline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Read with a default of false and copied into the reply unchanged; this service does nothing
     * else with it.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.belrato.dangduttopreggaeskaoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the index file kept under this name in the app's files. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's private files directory; a missing
        // file makes FileInputStream throw FileNotFoundException, which is an IOException.
        File file = context.getFileStreamPath(filename);
        StringBuilder sb = new StringBuilder();
        InputStream in = new FileInputStream(file);
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
        } finally {
            // Closing the underlying stream in finally releases the file even when reading or
            // decoding fails.
            in.close();
        }
        try {
            // Rewrapping lets callers treat a bad state value like any other malformed JSON, as
            // onHandleIntent does with its single catch.
            return AudioCacheMap.fromJson(new JSONObject(sb.toString()));
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage()); // an unknown state name
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String reply;
        // A null or empty name, or a name with no file, skips parsing and answers FILE_NOT_FOUND;
        // a file that exists but fails to read or parse answers ERROR.
        if (filename == null || filename.length() <= 0 || !getFileStreamPath(filename).exists()) {
            reply = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.registerMap(filename, read(this, filename));
                reply = BROADCAST_LOADED;
            } catch (IOException | JSONException e) {
                reply = BROADCAST_ERROR;
            }
        }
        Intent msg = new Intent(reply);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        msg.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
