package com.belrato.dangduttopreggaeskaoffline;

final class Audio531481$17 implements TrackInfoCallback {
    final Audio531481 audio;
    final AudioItem item;

    Audio531481$17(Audio531481 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the track fields are filled in.
        this.audio.removeDialog(3);
        Audio531481.access$5300(this.audio);
        this.audio.trackTitle = this.item.title;
        // With no info, artist, album and year become empty strings rather than keeping the
        // previous track's values.
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackFile = this.item.file;
        Audio531481.access$5100(this.audio);
        this.audio.trackInfoShown = true;
        Audio531481.access$5500(this.audio);
        // All fields are assigned before dialog 2 is shown, so it displays this item.
        this.audio.showDialog(2);
    }
}
