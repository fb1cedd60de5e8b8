/*
 * Opens dialog 2 with only the item's title and description. Before that it removes dialog 3,
 * clears the owner's pending task and item, blanks the artist, album, year and Shoutcast fields,
 * and resets scrolling to the top.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio531491 owner;

	ShowTrackInfoTask(Audio531491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
