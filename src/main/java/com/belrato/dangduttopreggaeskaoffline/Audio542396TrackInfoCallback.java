/*
 * Receives a finished track info lookup for one item and shows it in dialog 2 after removing
 * progress dialog 3. Artist, album and year come from the result, and title and description come
 * from the item.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542396TrackInfoCallback implements TrackInfoCallback {
    final Audio542396 outer;
    final AudioItem item;

    Audio542396TrackInfoCallback(Audio542396 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.infoTitle = this.item.title;
        // A null result still opens the dialog, with empty metadata and only title and
        // description.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoYear = info.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
