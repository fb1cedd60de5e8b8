package com.belrato.dangduttopreggaeskaoffline;

final class Audio542393TrackInfoCallback implements TrackInfoCallback {
    
    final Audio542393 this$0;
    final AudioItem val$item;
    
    Audio542393TrackInfoCallback(Audio542393 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.hideTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo clears artist, album and year to empty strings, so values from an
        // earlier track are not shown.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showTrackInfoViews();
        this$0.showingTrackInfo = true;
        // The views are reset after the fields are filled and the views are shown.
        this$0.resetTrackInfoViews();
        this$0.showDialog(2);
    }
}
