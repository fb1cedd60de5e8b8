/*
 * MetadataTask listener bound to one activity and one item; each result goes to the activity's
 * showTrackInfo together with that item.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542402DownloadListener implements MetadataTask.DownloadListener {

    final Audio542402 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata trackresult)
    {
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_NOT_SHOUTCAST and ERROR_BAD_DATA record the URL in lastHtml. The default
        // branch returns without changing anything.
        switch (code) {
            default:
                return;

            case MetadataTask.ERROR_NOT_SHOUTCAST: 
            case MetadataTask.ERROR_BAD_DATA: 
                activity.lastHtml = url;
                return;
        }
    }

    Audio542402DownloadListener(Audio542402 audio542402, AudioItem audioitem)
    {
        activity = audio542402;
        item = audioitem;
    }
}
