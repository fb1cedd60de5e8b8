/*
 * Passes a MetadataTask outcome to Audio531492. Results go to showTrackInfo with the stored item.
 * A url that fails with ERROR_BAD_DATA or ERROR_NOT_SHOUTCAST is kept in lastHtml, and other error
 * codes change nothing.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531492DownloadListener implements MetadataTask.DownloadListener {
    final Audio531492 owner;
    final AudioItem item;

    Audio531492DownloadListener(Audio531492 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == MetadataTask.ERROR_BAD_DATA || code == MetadataTask.ERROR_NOT_SHOUTCAST) {
            owner.lastHtml = url;
        }
    }
}
