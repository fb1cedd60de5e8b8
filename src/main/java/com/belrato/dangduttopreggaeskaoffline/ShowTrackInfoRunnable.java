/*
 * Shows track info for an audio item from its own title and description only, closing dialog 3 and
 * opening dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class ShowTrackInfoRunnable
   implements Runnable
{
   final Audio531495 outer;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio531495 activity, AudioItem audioItem)
   {
     this.outer = activity;
     this.item = audioItem;
   }

   @Override
   public final void run()
   {
     this.outer.removeDialog(3);

     this.outer.itemInfoTask = null;
     this.outer.pendingItem = null;

     this.outer.trackInfoTitle = this.item.title;
     // Metadata fields are emptied so values from an earlier item do not carry over.
     this.outer.trackInfoArtist = "";
     this.outer.trackInfoAlbum = "";
     this.outer.trackInfoYear = "";
     this.outer.trackInfoShoutcast = "";
     this.outer.trackInfoDescription = this.item.description;
     this.outer.trackInfoScrollY = 0;
     this.outer.showingTrackInfo = true;
     this.outer.showDialog(2);
  }
}
