/*
 * Receives fetched track info and clears the pending task and item. It copies artist, album and
 * year into the owner, or blanks them when no info arrived, and then shows dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio542398 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio542398 audio, AudioItem ai) {
		owner = audio;
		item = ai;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position is reset so the new text starts at the top.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.gettingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
