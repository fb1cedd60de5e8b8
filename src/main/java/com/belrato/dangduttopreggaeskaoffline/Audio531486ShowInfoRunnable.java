package com.belrato.dangduttopreggaeskaoffline;

/**
 * Shows the item's own title and description when no track info is available.
 */
final class Audio531486ShowInfoRunnable implements Runnable
{
    final Audio531486 outer;
    final AudioItem item;
    
    Audio531486ShowInfoRunnable(final Audio531486 audio531486, final AudioItem item) {
        super();
        this.outer = audio531486;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        // Unlike Audio531486TrackInfoCallback, the pending item is cleared before the fields are set; artist,
        // album and year stay empty.
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
