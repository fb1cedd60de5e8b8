package com.belrato.dangduttopreggaeskaoffline;

final class Audio542393ShowInfoRunnable implements Runnable {
    
    final Audio542393 this$0;
    final AudioItem val$item;
    
    Audio542393ShowInfoRunnable(Audio542393 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideTrackInfoViews();
        // Here the views are reset before the fields are filled, and every field except the title
        // and description is blanked.
        this$0.resetTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
