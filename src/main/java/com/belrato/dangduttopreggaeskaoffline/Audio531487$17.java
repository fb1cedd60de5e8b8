package com.belrato.dangduttopreggaeskaoffline;

/**
 * The title and description always come from the item. Only artist, album and year come from the
 * loaded info.
 */
final class Audio531487$17 implements TrackInfoCallback {
	final Audio531487 activity;
    final AudioItem val$item;
    
    Audio531487$17(Audio531487 audio, AudioItem item) {
    	activity = audio;
    	val$item = item;
    }
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		
        activity.removeDialog(3);
        // Old values are cleared first. A null result still shows the item with empty artist,
        // album and year.
        activity.clearTrackInfo();
        activity.trackInfoTitle = val$item.title;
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
        activity.trackInfoDescription = val$item.description;
        activity.updateTrackInfoDisplay();
        // The flag is set after the display has been updated and before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.stopLoadingAnimation();
        activity.showDialog(2);
	}

}
