package com.belrato.dangduttopreggaeskaoffline;

final class Audio542394TrackInfoCallback implements TrackInfoCallback {

    final /* synthetic */ Audio542394 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio542394TrackInfoCallback(Audio542394 audio542394, AudioItem audioItem) {
    	this.this$0 = audio542394;
        this.val$item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfoProgress();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result clears artist, album and year, so the dialog shows blanks and not the
		// previous track's values.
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
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.clearTrackInfoFields();
		// All track info fields are set before the dialog is shown.
		this.this$0.showDialog(2);
	}
}
