/*
 * Reads the tags of a remote track with MediaMetadataRetriever in doInBackground and passes the
 * result, never null, to the callback in onPostExecute.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a remote (not live) file: execute(uri). */
public class StreamInfoTask extends InfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map means no extra request headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            // Any failure gives the shared empty instance, which callers can detect by reference.
            return TrackInfo.empty();
        } finally {
            try {
                // Runs on both success and failure, so the retriever is always released.
                retriever.release();
            } catch (Exception ignored) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
