/*
 * Download listener that passes metadata results for an audio item to the activity's
 * showTrackInfo.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackResultListener
   implements MetadataTask.DownloadListener
{
   final Audio531495 outer;
   final AudioItem item;

   TrackResultListener(Audio531495 activity, AudioItem audioItem)
   {
     this.outer = activity;
     this.item = audioItem;
   }

   @Override
   public final void onResult(TrackMetadata metadata)
   {
     this.outer.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int code)
   {
     // Only bad-data and not-shoutcast errors record the URL in lastHtml; every other error code
     // is ignored.
     if ((code != MetadataTask.ERROR_BAD_DATA) && (code != MetadataTask.ERROR_NOT_SHOUTCAST))
       return;
     this.outer.lastHtml = url;
  }
}
