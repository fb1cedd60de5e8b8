package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoReadyRunnable implements Runnable {
	final Audio531489 audio;
	final AudioItem item;

	TrackInfoReadyRunnable(Audio531489 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Here the pending item is cleared before the fields are filled. Artist, album and year are
		// always empty.
		audio.pendingTrackInfoItem = null;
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
