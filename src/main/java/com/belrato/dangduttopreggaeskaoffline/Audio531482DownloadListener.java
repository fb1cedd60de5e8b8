package com.belrato.dangduttopreggaeskaoffline;

     final class Audio531482DownloadListener implements MetadataTask.DownloadListener {
 final Audio531482 this$0;

    final AudioItem val$item;

    
     /**
      * Holds the outer activity and the item the lookup was made for, so results are applied to
      * that item.
      */
     Audio531482DownloadListener(Audio531482 audio531482,
     final AudioItem val$item) {
this.this$0 = audio531482;
this.val$item = val$item;
    }

     @Override
     public void onResult(final TrackMetadata pResult) {
this$0.showTrackInfo(val$item, pResult);
    }

     /**
      * Error text is ignored for every other reason code.
      */
     @Override
     public void onError(String pError, int pReason) {
// Only the error text for reasons -3 and -1 is kept
if (pReason != -3 && pReason != -1) {
    return;
}
this$0.lastMetadataHtml = pError;
    }

}
