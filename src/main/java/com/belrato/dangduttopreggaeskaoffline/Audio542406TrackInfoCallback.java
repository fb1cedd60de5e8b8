/*
 * Receives fetched track info and fills the host's fields with it before removing dialog 3 and
 * opening dialog 2; trackInfoItem is cleared just before the dialog opens.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542406TrackInfoCallback implements TrackInfoCallback {

	/**
	 * Store the host activity
	 */
	final Audio542406 audio;

	/**
	 * The audio item
	 */
	final AudioItem item;

	Audio542406TrackInfoCallback(Audio542406 audio, AudioItem item) {

		this.audio = audio;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		audio.removeDialog(3);

		audio.trackInfoTask = null;

		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year, so the title
		// and description always appear.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
