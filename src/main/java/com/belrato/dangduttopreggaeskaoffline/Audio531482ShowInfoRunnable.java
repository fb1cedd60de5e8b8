package com.belrato.dangduttopreggaeskaoffline;

/**
 * Shows only the item's title and description. Artist, album, year and shoutcast are left empty.
 */
final class Audio531482ShowInfoRunnable implements Runnable {
final Audio531482 this$0;

    final AudioItem val$item;

    
    Audio531482ShowInfoRunnable(Audio531482 audio531482,
    final AudioItem val$item) {
this.this$0 = audio531482;
this.val$item = val$item;
    }

    @Override
    public final void run() {
this$0.removeDialog(3);
this$0.hideTrackInfoProgress();
this$0.clearTrackInfoFields();
this$0.trackInfoTitle = val$item.title;
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = val$item.description;
this$0.showTrackInfoFields();
this$0.showingTrackInfo = true;
this$0.showDialog(2);
    }

 
}
