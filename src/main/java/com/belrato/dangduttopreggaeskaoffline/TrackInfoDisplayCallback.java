/*
 * Callback that receives fetched track info for an audio item and copies it into the activity's
 * track-info fields before showing dialog 2 in place of dialog 3.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoDisplayCallback
   implements TrackInfoCallback
{
   final Audio531495 outer;
   final AudioItem item;

   TrackInfoDisplayCallback(Audio531495 activity, AudioItem audioItem)
   {
     this.outer = activity;
     this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
     this.outer.removeDialog(3);

     this.outer.itemInfoTask = null;
     this.outer.trackInfoTitle = this.item.title;
     // A null trackInfo leaves artist, album and year as empty strings, so the dialog still opens
     // with the item's title and description.
     if (trackInfo != null)
     {
       this.outer.trackInfoArtist = trackInfo.artist;
       this.outer.trackInfoAlbum = trackInfo.album;
       this.outer.trackInfoYear = trackInfo.year;
     }
     else
     {
       this.outer.trackInfoArtist = "";
       this.outer.trackInfoAlbum = "";
       this.outer.trackInfoYear = "";
     }
     // Shoutcast is always empty on this path.
     this.outer.trackInfoShoutcast = "";
     this.outer.trackInfoDescription = this.item.description;

     this.outer.trackInfoScrollY = 0;
     this.outer.showingTrackInfo = true;

     // The task is cleared before the fields change and the pending item just before the dialog is
     // shown.
     this.outer.pendingItem = null;
     this.outer.showDialog(2);
  }
}
