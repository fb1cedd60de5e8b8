package com.belrato.dangduttopreggaeskaoffline;

final class Audio542396$18 implements Runnable {
    final Audio542396 outer;
    final AudioItem item;

    Audio542396$18(Audio542396 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    /**
     * Same as the track info callback with null info: only title and description come from the
     * item, the other fields are blank, then dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio542396.access$5300(this.outer);
        Audio542396.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio542396.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
