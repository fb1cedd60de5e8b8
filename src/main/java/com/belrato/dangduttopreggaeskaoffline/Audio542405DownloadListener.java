/*
 * Listener that hands a MetadataTask result and its item to the activity's showTrackInfo.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542405DownloadListener implements MetadataTask.DownloadListener {

    final Audio542405 outer;

    final AudioItem item;

    Audio542405DownloadListener(Audio542405 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Either ERROR_BAD_DATA or ERROR_NOT_SHOUTCAST stores the URL in lastBadHtml; every other
        // code is ignored.
        if (code == MetadataTask.ERROR_BAD_DATA || code == MetadataTask.ERROR_NOT_SHOUTCAST) {
            outer.lastBadHtml = url;
        }
    }

}
