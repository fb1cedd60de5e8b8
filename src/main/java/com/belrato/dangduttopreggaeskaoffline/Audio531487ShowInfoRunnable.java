package com.belrato.dangduttopreggaeskaoffline;

/**
 * Shows the item's own title and description with every looked-up field empty, the same as a null
 * result in Audio531487TrackInfoCallback.
 */
final class Audio531487ShowInfoRunnable implements Runnable {
	final Audio531487 activity;
    final AudioItem item;
    
    Audio531487ShowInfoRunnable(Audio531487 audio, AudioItem item) {
    	activity = audio;
    	this.item = item;
    }
	
	@Override
	public final void run() {
		activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

}
