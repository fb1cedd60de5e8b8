/*
 * Receives the track info result for one item and moves Audio542393 from dialog 3 to dialog 2. It
 * takes the title and description from the item, takes artist, album and year from the result, and
 * always clears the shoutcast text.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542393TrackInfoCallback implements TrackInfoCallback {
    
    final Audio542393 activity;
    final AudioItem item;
    
    Audio542393TrackInfoCallback(Audio542393 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.hideTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping the values from an
        // earlier lookup.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoViews();
        activity.showDialog(2);
    }
}
