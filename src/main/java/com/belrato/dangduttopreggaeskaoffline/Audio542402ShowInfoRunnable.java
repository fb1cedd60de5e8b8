package com.belrato.dangduttopreggaeskaoffline;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio542402ShowInfoRunnable implements Runnable {

    final Audio542402 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio542402ShowInfoRunnable(Audio542402 audio542402, AudioItem audioitem)
    {
        this$0 = audio542402;
        val$item = audioitem;
    }
}
