/*
 * Posted fallback that removes progress dialog 3 and shows track info dialog 2 for one item, using
 * only its title and description. Artist, album, year and stream text are set empty, and
 * showingTrackInfo is set so the dialog is filled when prepared.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542394ShowInfoRunnable implements Runnable {

    final /* synthetic */ Audio542394 activity;
    final /* synthetic */ AudioItem item;

    Audio542394ShowInfoRunnable(Audio542394 audio542394, AudioItem audioItem) {
    	this.activity = audio542394;
        this.item = audioItem;
    }

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.hideTrackInfoProgress();
		this.activity.clearTrackInfoFields();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.showTrackInfoFields();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
