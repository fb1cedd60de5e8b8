/*
 * Passes metadata lookups for one AudioItem back to an Audio542393 activity: a successful result
 * goes with the item to showTrackInfo, while two error codes store the failing url in the
 * activity's lastHtml.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542393DownloadListener implements com.belrato.dangduttopreggaeskaoffline.MetadataTask.DownloadListener {
    
    final Audio542393 activity;
    final AudioItem item;
    
    /**
     * Each listener is bound to one activity and one item, so the result is shown for the item it
     * was created with.
     */
    Audio542393DownloadListener(Audio542393 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackMetadata result)
    {
        activity.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 store the url in lastHtml; all other values leave it
        // unchanged.
        switch (code)
        {
            case MetadataTask.ERROR_NOT_SHOUTCAST:
            case MetadataTask.ERROR_BAD_DATA:
                activity.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
