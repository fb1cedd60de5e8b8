/*
 * Opens the track-info dialog for one item when no looked-up data exists, so only the bound item's
 * title and description can appear.
 */
package com.belrato.dangduttopreggaeskaoffline;

/**
 * Fills the fields from the item alone: artist, album, year and shoutcast are emptied, then dialog
 * 2 is shown.
 */
final class Audio531494ShowInfoRunnable implements Runnable {
   
   final AudioItem item;
   final Audio531494 activity;

   Audio531494ShowInfoRunnable(Audio531494 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // The order matters: dialog 3 is removed and the progress is hidden, and the old field
      // contents are cleared before the new strings are set.
      this.activity.removeDialog(3);
      this.activity.hideTrackInfoProgress();
      this.activity.clearTrackInfoFields();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.showTrackInfoFields();
      // The flag turns true only after every field is set and the fields are shown, just before
      // dialog 2 opens.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
