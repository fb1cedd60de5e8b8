package com.belrato.dangduttopreggaeskaoffline;

final class Audio542396$17 implements TrackInfoCallback {
    final Audio542396 outer;
    final AudioItem item;

    Audio542396$17(Audio542396 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    /**
     * Dismisses dialog 3, fills the track info fields and shows dialog 2. Title and description
     * always come from the item. With null info, artist, album and year are set to empty strings.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio542396.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio542396.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio542396.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
