package com.belrato.dangduttopreggaeskaoffline;

/**
 * A callback that receives the track info of an item and shows it.
 */
final class Audio531486TrackInfoCallback implements TrackInfoCallback {
    final Audio531486 outer;
    final AudioItem item;
    
    /**
     * Constructor sets the current item.
     * @param item
     */
    Audio531486TrackInfoCallback(final Audio531486 audio531486, final AudioItem item) {
        super();
        this.outer = audio531486;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        // The title and description always come from the item.
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, these fields are blank strings rather than null.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // The lookup is over: the pending item is cleared once the fields are set.
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(2);
    }
}
