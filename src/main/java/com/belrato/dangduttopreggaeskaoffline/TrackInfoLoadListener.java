package com.belrato.dangduttopreggaeskaoffline;

/**
 * Forwards the lookup result for one item to its owner.
 */
final class TrackInfoLoadListener implements Callbacks.ResultListener 
{
   final Audio542397 owner;
   final AudioItem item;
   
   TrackInfoLoadListener(Audio542397 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public final void onResult(TrackResult result) {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onStatus(String html, int errorStatus) 
   {
      // Only status codes -3 and -1 keep the returned html.
      if (errorStatus != -3 && errorStatus != -1)
      {
         return;
      }
      // Other codes leave the previously stored html unchanged.
      owner.lastHtml = html;
   }
}
