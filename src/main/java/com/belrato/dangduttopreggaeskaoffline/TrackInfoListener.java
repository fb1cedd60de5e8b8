/*
 * Fills the owner's track-info fields for one item from a TrackInfo result, then opens dialog 2.
 * Before that it removes dialog 3 and clears the pending task.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoListener implements TrackInfoCallback {
	final AudioItem item;
	final Audio531491 owner;

	TrackInfoListener(Audio531491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.infoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year blank, so only the
		// title and description show.
		if (info != null) {
			this.owner.infoArtist = info.artist;
			this.owner.infoAlbum = info.album;
			this.owner.infoYear = info.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
	}
}
