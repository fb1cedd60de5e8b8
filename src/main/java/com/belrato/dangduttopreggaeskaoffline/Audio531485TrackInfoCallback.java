/*
 * Receives the lookup result for one item, writes it into the activity's shared track-info fields,
 * clears the task and pending item, then opens the info dialog.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531485TrackInfoCallback implements TrackInfoCallback {
	final Audio531485 outer;
	final AudioItem item;
	
	Audio531485TrackInfoCallback(Audio531485 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: track info wait dialog, 2: track info dialog
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// A null result yields empty artist, album and year, never null, and the dialog still
		// opens.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
