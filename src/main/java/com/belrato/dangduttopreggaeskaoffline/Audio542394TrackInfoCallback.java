/*
 * Receives a finished track info lookup for one item. It removes progress dialog 3, takes the
 * title and description from the item and the artist, album and year from the result, marks the
 * info as showing, and opens dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542394TrackInfoCallback implements TrackInfoCallback {

    final /* synthetic */ Audio542394 activity;
    final /* synthetic */ AudioItem item;
    
    Audio542394TrackInfoCallback(Audio542394 audio542394, AudioItem audioItem) {
    	this.activity = audio542394;
        this.item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.hideTrackInfoProgress();
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with only the item's title and description filled.
		if (trackInfo != null) {
		    this.activity.trackInfoArtist = trackInfo.artist;
		    this.activity.trackInfoAlbum = trackInfo.album;
		    this.activity.trackInfoYear = trackInfo.year;
		} else {
		    this.activity.trackInfoArtist = "";
		    this.activity.trackInfoAlbum = "";
		    this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showTrackInfoFields();
		this.activity.showingTrackInfo = true;
		this.activity.clearTrackInfoFields();
		this.activity.showDialog(2);
	}
}
