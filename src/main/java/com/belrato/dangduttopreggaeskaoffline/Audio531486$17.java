package com.belrato.dangduttopreggaeskaoffline;

/**
 * A callback that receives the track info of an item and shows it.
 */
final class Audio531486$17 implements TrackInfoCallback {
    final Audio531486 outer;
    final AudioItem item;
    
    /**
     * Constructor sets the current item.
     * @param item
     */
    Audio531486$17(final Audio531486 audio531486, final AudioItem item) {
        super();
        this.outer = audio531486;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoTask();
        // The title and url always come from the item.
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            // With no track info, these fields are blank strings rather than null.
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        this.outer.updateTrackInfo();
        // Set before refreshControls, so the controls see the info as ready.
        this.outer.trackInfoReady = true;
        this.outer.refreshControls();
        this.outer.showDialog(2);
    }
}
