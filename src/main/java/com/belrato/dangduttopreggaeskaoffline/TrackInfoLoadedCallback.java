/*
 * Copies fetched track info, with the item's title and description, into the activity's track-info
 * fields, then removes one managed dialog and shows another that reads them.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio531489 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio531489 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null, and the
		// Shoutcast text is always cleared.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog, so onPrepareDialog fills the views.
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}

}
