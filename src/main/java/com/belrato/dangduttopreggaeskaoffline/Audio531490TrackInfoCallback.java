package com.belrato.dangduttopreggaeskaoffline;

final class Audio531490TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Audio531490 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio531490TrackInfoCallback(Audio531490 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // do not show. Title and description always come from the captured item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.showTrackInfoFields();
        // Set before showDialog(2) so the dialog is built in its track-info state.
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfoFields();
        this.this$0.showDialog(2);
    }
}
