/*
 * Shows track info using only the item's title and description: removes dialog 3, clears the
 * pending task and item, blanks artist, album, year and shoutcast, resets the scroll to the top,
 * flags the info as showing, then opens dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542406ShowInfoRunnable implements Runnable {

	/**
	 * Store the host activity
	 */
	final Audio542406 audio;

	/**
	 * The current audio item
	 */
	final AudioItem item;

	Audio542406ShowInfoRunnable(Audio542406 audio, AudioItem item) {

		this.audio = audio;

		this.item = item;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.trackInfoItem = null;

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
