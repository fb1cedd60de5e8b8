/*
 * Posted fallback that removes progress dialog 3, clears infoTask and pendingItem, and shows
 * dialog 2 from the item's title and description alone. The metadata fields are set empty and the
 * scroll is reset to the top.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542396ShowInfoRunnable implements Runnable {
    final Audio542396 outer;
    final AudioItem item;

    Audio542396ShowInfoRunnable(Audio542396 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
