package com.belrato.dangduttopreggaeskaoffline;

/**
 * Forwards a track result to the activity. Error codes -3 and -1 record the url in lastBadHtml;
 * other codes are ignored.
 */
final class Audio542396DownloadListener implements MetadataTask.DownloadListener {
    final Audio542396 outer;
    final AudioItem item;

    Audio542396DownloadListener(Audio542396 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata track) {
        this.outer.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case MetadataTask.ERROR_BAD_DATA: 
            case MetadataTask.ERROR_NOT_SHOUTCAST: {
                this.outer.lastBadHtml = url;
                break;
            }
        }
    }
}
