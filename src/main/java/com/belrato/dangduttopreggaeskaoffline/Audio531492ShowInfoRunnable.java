/*
 * Moves the owner from a running lookup to the open info dialog: the progress dialog goes, both
 * lookup references are dropped, and dialog 2 opens.
 */
package com.belrato.dangduttopreggaeskaoffline;

/**
 * Shows dialog 2 with only the item's title and description. Every other track info field is
 * blanked.
 */
final class Audio531492ShowInfoRunnable implements Runnable {
    final Audio531492 owner;
    final AudioItem item;

    Audio531492ShowInfoRunnable(Audio531492 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both references are cleared before dialog 2 opens, so the owner no longer holds the
        // lookup that led here.
        owner.trackInfoTask = null;
        owner.pendingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
