/*
 * Relays the outcome of a MetadataTask lookup to Audio531490. A result goes straight to
 * showTrackInfo together with the item captured at construction. An error with ERROR_BAD_DATA or
 * ERROR_NOT_SHOUTCAST stores the failing url in lastBadHtml, and any other code changes nothing.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531490DownloadListener implements MetadataTask.DownloadListener {
    final /* synthetic */ Audio531490 activity;
    final /* synthetic */ AudioItem audioItem;

    Audio531490DownloadListener(Audio531490 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackResult) {
        this.activity.showTrackInfo(this.audioItem, trackResult);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case MetadataTask.ERROR_BAD_DATA:
            case MetadataTask.ERROR_NOT_SHOUTCAST:
                this.activity.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
