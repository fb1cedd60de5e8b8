package com.belrato.dangduttopreggaeskaoffline;

final class Audio531481DownloadListener implements MetadataTask.DownloadListener {
    final Audio531481 audio;
    final AudioItem item;

    Audio531481DownloadListener(Audio531481 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // Hands the downloaded metadata to the activity together with the item it was requested
        // for.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String error, int retryMillis) {
        // Only these two codes store the message on the activity. Any other value leaves
        // mLastBad7Html as it was.
        if (retryMillis == -3 || retryMillis == -1) {
            this.audio.mLastBad7Html = error;
        }
    }
}
