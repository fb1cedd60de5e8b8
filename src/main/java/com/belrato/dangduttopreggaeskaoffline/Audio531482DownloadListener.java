/*
 * Forwards one playlist item's downloaded metadata to the activity's showTrackInfo, and on error
 * may record the reported url in the activity's lastMetadataHtml.
 */
package com.belrato.dangduttopreggaeskaoffline;

     final class Audio531482DownloadListener implements MetadataTask.DownloadListener {
 final Audio531482 activity;

    final AudioItem item;

    
     Audio531482DownloadListener(Audio531482 audio531482,
     final AudioItem item) {
this.activity = audio531482;
this.item = item;
    }

     @Override
     public void onResult(final TrackMetadata pResult) {
activity.showTrackInfo(item, pResult);
    }

     @Override
     public void onError(String url, int code) {
// Only the error text for reasons -3 and -1 is kept
if (code != MetadataTask.ERROR_BAD_DATA && code != MetadataTask.ERROR_NOT_SHOUTCAST) {
    // Any other code leaves the earlier lastMetadataHtml value untouched.
    return;
}
activity.lastMetadataHtml = url;
    }

}
