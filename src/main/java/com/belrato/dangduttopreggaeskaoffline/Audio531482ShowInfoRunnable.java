/*
 * Replaces wait dialog 3 with info dialog 2, filling the activity's shared track-info fields from
 * the item alone.
 */
package com.belrato.dangduttopreggaeskaoffline;

/**
 * Shows only the item's title and description. Artist, album, year and shoutcast are left empty.
 */
final class Audio531482ShowInfoRunnable implements Runnable {
final Audio531482 activity;

    final AudioItem item;

    
    Audio531482ShowInfoRunnable(Audio531482 audio531482,
    final AudioItem item) {
this.activity = audio531482;
this.item = item;
    }

    @Override
    public final void run() {
activity.removeDialog(3);
activity.hideTrackInfoProgress();
// Clearing comes before the assignments here; Audio531482TrackInfoCallback clears after
// showTrackInfoFields instead.
activity.clearTrackInfoFields();
activity.trackInfoTitle = item.title;
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
activity.showTrackInfoFields();
// The flag is set before showDialog(2) requests the dialog.
activity.showingTrackInfo = true;
activity.showDialog(2);
    }

 
}
