package com.belrato.dangduttopreggaeskaoffline;

/**
 * Fills the fields from the item alone: artist, album, year and shoutcast are emptied, then dialog
 * 2 is shown.
 */
final class Audio531494ShowInfoRunnable implements Runnable {
   
   final AudioItem val$item;
   final Audio531494 this$0;

   Audio531494ShowInfoRunnable(Audio531494 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoProgress();
      this.this$0.clearTrackInfoFields();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showTrackInfoFields();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
