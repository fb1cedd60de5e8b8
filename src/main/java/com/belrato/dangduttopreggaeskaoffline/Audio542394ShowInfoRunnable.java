package com.belrato.dangduttopreggaeskaoffline;

final class Audio542394ShowInfoRunnable implements Runnable {

    final /* synthetic */ Audio542394 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio542394ShowInfoRunnable(Audio542394 audio542394, AudioItem audioItem) {
    	this.this$0 = audio542394;
        this.val$item = audioItem;
    }

	@Override
	public final void run() {
		// Same steps as the track info callback but with no info at all: artist, album and year
		// are cleared so the previous track's values do not carry over.
		this.this$0.removeDialog(3);
		this.this$0.hideTrackInfoProgress();
		this.this$0.clearTrackInfoFields();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
