package com.belrato.dangduttopreggaeskaoffline;

/**
 * The title and description always come from the item. Only artist, album and year come from the
 * loaded info.
 */
final class Audio531487TrackInfoCallback implements TrackInfoCallback {
	final Audio531487 activity;
    final AudioItem item;
    
    Audio531487TrackInfoCallback(Audio531487 audio, AudioItem item) {
    	activity = audio;
    	this.item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		
        activity.removeDialog(3);
        // The finished task is dropped first. A null result still shows the item with empty artist,
        // album and year.
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set after the scroll position is reset and before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
	}

}
