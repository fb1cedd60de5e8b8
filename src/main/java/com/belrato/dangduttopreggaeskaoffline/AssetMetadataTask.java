/*
 * Reads the tags of one bundled asset in doInBackground and hands the result to the callback given
 * at construction. The asset's bytes are located through the descriptor, so the descriptor is used
 * up by the task.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset: execute(afd); the descriptor is closed afterwards. */
public class AssetMetadataTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out only this asset's bytes inside the file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            // Any failure gives TrackInfo.empty(), so the callback still receives a result.
            return TrackInfo.empty();
        } finally {
            // Separate try blocks let the descriptor close even if release throws.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing more to free.
            }
            try {
                afd.close();
            } catch (Exception ignored) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
