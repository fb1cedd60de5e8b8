package com.belrato.dangduttopreggaeskaoffline;

/**
 * Bound to one item, which is passed along with every result.
 */
final class Audio531494DownloadListener implements MetadataTask.DownloadListener {
   
   final AudioItem val$item;
   final Audio531494 this$0;

   Audio531494DownloadListener(Audio531494 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackMetadata result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String error, int progress) {
      // Only progress -3 or -1 keeps the error text, in lastBadHtml.
      if(progress == -3 || progress == -1) {
         this.this$0.lastBadHtml = error;
      }

   }
}
