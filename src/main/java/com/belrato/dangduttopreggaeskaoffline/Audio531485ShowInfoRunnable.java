/*
 * Opens dialog 2 for one item without any looked-up data. After closing dialog 3 it drops the task
 * and the pending item, takes the title and description from the item, blanks the other fields and
 * resets the scroll.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531485ShowInfoRunnable implements Runnable {
	final Audio531485 outer;
	final AudioItem item;
	
	Audio531485ShowInfoRunnable(Audio531485 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3: track info wait dialog, 2: track info dialog
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
