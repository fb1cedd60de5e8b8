/*
 * Called when a track-info lookup returns. It fills the Audio542403 track-info fields from the
 * TrackInfo and the item's own title and description; null info leaves artist, album and year
 * empty. It then removes dialog 3, unregisters the callbacks and the receiver, builds the text and
 * shows dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio542403 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio542403 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.unregisterGetTrackInfoCallbacks();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year; 
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = ""; 
		}
		audio.trackInfoShoutcast = ""; 
		audio.trackInfoDescription = item.description;
		audio.constructTrackInfo();
		audio.showingTrackInfo = true;
		audio.unregisterGetTrackInfoReceiver();
		audio.showDialog(2);
	}
	
}
