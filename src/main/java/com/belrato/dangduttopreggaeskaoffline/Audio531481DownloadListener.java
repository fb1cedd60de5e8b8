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
    public final void onError(String url, int code) {
        // Only these two codes store the message on the activity. Any other value leaves
        // mLastBad7Html as it was.
        if (code == MetadataTask.ERROR_BAD_DATA || code == MetadataTask.ERROR_NOT_SHOUTCAST) {
            this.audio.mLastBad7Html = url;
        }
    }
}
