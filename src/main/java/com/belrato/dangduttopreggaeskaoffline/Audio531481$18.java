package com.belrato.dangduttopreggaeskaoffline;

final class Audio531481$18 implements Runnable {
    final Audio531481 audio;
    final AudioItem item;

    Audio531481$18(Audio531481 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path shows dialog 2 with only the title and file. The other fields are cleared.
        this.audio.removeDialog(3);
        Audio531481.access$5300(this.audio);
        Audio531481.access$5500(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackFile = this.item.file;
        Audio531481.access$5100(this.audio);
        this.audio.trackInfoShown = true;
        // trackInfoShown is set before the dialog opens, as in the path with info.
        this.audio.showDialog(2);
    }
}
