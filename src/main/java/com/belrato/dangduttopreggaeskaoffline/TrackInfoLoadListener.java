package com.belrato.dangduttopreggaeskaoffline;

/**
 * Forwards the lookup result for one item to its owner.
 */
final class TrackInfoLoadListener implements MetadataTask.DownloadListener 
{
   final Audio542397 owner;
   final AudioItem item;
   
   TrackInfoLoadListener(Audio542397 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public final void onResult(TrackMetadata result) {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String url, int code) 
   {
      // Only status codes -3 and -1 keep the stream url, which isNewHtml then skips.
      if (code != MetadataTask.ERROR_BAD_DATA && code != MetadataTask.ERROR_NOT_SHOUTCAST)
      {
         return;
      }
      // Other codes leave the previously stored url unchanged.
      owner.lastHtml = url;
   }
}
