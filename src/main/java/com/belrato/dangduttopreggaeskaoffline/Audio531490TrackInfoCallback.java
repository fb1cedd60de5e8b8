/*
 * Copies a finished TrackInfoCallback lookup into Audio531490's track info fields and then opens
 * dialog 2. Dialog 3 is closed first. Title and description come from the captured AudioItem,
 * while artist, album and year come from the result.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531490TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Audio531490 activity;
    final /* synthetic */ AudioItem audioItem;

    Audio531490TrackInfoCallback(Audio531490 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoProgress();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, but the three fields become empty strings so that
        // values from an earlier track are not carried over.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.showTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoFields();
        this.activity.showDialog(2);
    }
}
