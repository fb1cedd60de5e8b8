package com.belrato.dangduttopreggaeskaoffline;

final class Audio531490ShowInfoRunnable implements Runnable {
    final /* synthetic */ Audio531490 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio531490ShowInfoRunnable(Audio531490 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        this.this$0.clearTrackInfoFields();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.showTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
