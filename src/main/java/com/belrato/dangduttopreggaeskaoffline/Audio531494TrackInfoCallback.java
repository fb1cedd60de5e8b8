/*
 * Turns a track-info lookup for one playlist item into the Audio531494 screen's track-info fields:
 * it removes dialog 3, sets the fields from the item and the result, then shows dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531494TrackInfoCallback implements TrackInfoCallback {
   
   final AudioItem item;
   final Audio531494 activity;

   Audio531494TrackInfoCallback(Audio531494 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.hideTrackInfoProgress();
      this.activity.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year instead of keeping an earlier track's values.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Always emptied on this path, so stream status from an earlier lookup does not carry over.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showTrackInfoFields();
      this.activity.showingTrackInfo = true;
      this.activity.clearTrackInfoFields();
      this.activity.showDialog(2);
   }
}
