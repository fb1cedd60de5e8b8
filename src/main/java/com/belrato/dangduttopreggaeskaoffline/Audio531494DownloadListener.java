/*
 * Carries one track's metadata lookup back to an Audio531494 screen. A result goes to
 * showTrackInfo together with the item the lookup was for, and errors other than the two checked
 * codes are ignored.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531494DownloadListener implements MetadataTask.DownloadListener {
   
   final AudioItem item;
   final Audio531494 activity;

   Audio531494DownloadListener(Audio531494 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 keep the url, in lastBadHtml.
      if(code == MetadataTask.ERROR_BAD_DATA || code == MetadataTask.ERROR_NOT_SHOUTCAST) {
         this.activity.lastBadHtml = url;
      }

   }
}
