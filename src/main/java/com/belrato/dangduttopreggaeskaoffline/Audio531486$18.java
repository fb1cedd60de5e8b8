package com.belrato.dangduttopreggaeskaoffline;

/**
 * Shows the item's own title and url when no track info is available.
 */
final class Audio531486$18 implements Runnable
{
    final Audio531486 outer;
    final AudioItem item;
    
    Audio531486$18(final Audio531486 audio531486, final AudioItem item) {
        super();
        this.outer = audio531486;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoTask();
        // Unlike Audio531486$17, the controls refresh before trackInfoReady is set, so they still
        // see its previous value.
        this.outer.refreshControls();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        this.outer.updateTrackInfo();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
