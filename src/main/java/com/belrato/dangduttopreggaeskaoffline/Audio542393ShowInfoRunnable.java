/*
 * Replaces the activity's dialog 3 with dialog 2 after setting the track info fields to the item's
 * own title and description, with artist, album, year and shoutcast left blank, so no tag data is
 * shown.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542393ShowInfoRunnable implements Runnable {
    
    final Audio542393 activity;
    final AudioItem item;
    
    Audio542393ShowInfoRunnable(Audio542393 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideTrackInfoViews();
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfoViews();
        // The flag is set before showDialog(2) is called, the same order
        // Audio542393TrackInfoCallback keeps.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
