package com.belrato.dangduttopreggaeskaoffline;

final class Audio531494TrackInfoCallback implements TrackInfoCallback {
   
   final AudioItem val$item;
   final Audio531494 this$0;

   Audio531494TrackInfoCallback(Audio531494 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.hideTrackInfoProgress();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null trackInfo leaves artist, album and year as empty strings rather than null.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Shoutcast is cleared on both paths.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showTrackInfoFields();
      this.this$0.showingTrackInfo = true;
      this.this$0.clearTrackInfoFields();
      this.this$0.showDialog(2);
   }
}
