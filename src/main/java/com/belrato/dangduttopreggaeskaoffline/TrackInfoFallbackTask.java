/*
 * Fills the owner's track-info fields from the item alone, with title and description kept and
 * artist, album, year and shoutcast text blanked, after clearing the pending loader and item and
 * removing dialog 3, then shows dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoFallbackTask implements Runnable {
   final Audio542397 owner;
   final AudioItem item;
   
   TrackInfoFallbackTask(Audio542397 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public final void run() 
   {
      owner.removeDialog(3);
      owner.trackInfoLoader = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
