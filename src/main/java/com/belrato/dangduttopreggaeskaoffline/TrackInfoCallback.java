package com.belrato.dangduttopreggaeskaoffline;

/** Receives the tags of a bundled or remote file. */
public interface TrackInfoCallback {
    /** Called on the main thread; info is never null (TrackInfo.empty() when the tags can't be read). */
    void onTrackInfo(TrackInfo info);
}
