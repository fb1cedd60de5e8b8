/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast text blank, and then shows dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio542398 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio542398 audio, AudioItem ai) {
		owner = audio;
		item = ai;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed before the fields are reset and dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
