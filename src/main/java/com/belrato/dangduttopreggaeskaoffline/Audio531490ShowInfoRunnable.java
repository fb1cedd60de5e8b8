/*
 * Closes dialog 3 on the activity and opens dialog 2, filled only from the captured item's title
 * and description, with the other track info fields set to empty strings.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531490ShowInfoRunnable implements Runnable {
    final /* synthetic */ Audio531490 activity;
    final /* synthetic */ AudioItem audioItem;

    Audio531490ShowInfoRunnable(Audio531490 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoProgress();
        this.activity.clearTrackInfoFields();
        this.activity.trackInfoTitle = this.audioItem.title;
        // Empty strings, not null, replace any artist, album, year or shoutcast values left from
        // an earlier track.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.showTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
