/*
 * Closes dialog 3, clears Audio542402's infoTask and pendingTrackInfoItem, sets the info fields
 * from the bound item and opens dialog 2 with showingTrackInfo set.
 */
package com.belrato.dangduttopreggaeskaoffline;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio542402ShowInfoRunnable implements Runnable {

    final Audio542402 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Zeroed on every showing, so a scroll offset from an earlier dialog is not carried over.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio542402ShowInfoRunnable(Audio542402 audio542402, AudioItem audioitem)
    {
        activity = audio542402;
        item = audioitem;
    }
}
