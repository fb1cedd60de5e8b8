/*
 * Shows dialog 2 with track info taken only from the item's title and description, with all
 * metadata empty. Before that, it removes dialog 3, clears the pending task and item, and resets
 * the scroll position to the top.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoWithoutMetadata implements Runnable {
	final Audio542403 audio;
	final AudioItem item;
	
	TrackInfoWithoutMetadata(Audio542403 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = ""; 
		audio.trackInfoShoutcast = ""; 
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
