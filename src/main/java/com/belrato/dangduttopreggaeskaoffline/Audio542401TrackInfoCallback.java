/*
 * Handles a track-info lookup result for the activity. It clears loadTask and pendingItem, fills
 * the activity's track info fields from the item and the result, resets infoScrollY to 0 and opens
 * dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542401TrackInfoCallback implements TrackInfoCallback
{
    final Audio542401 activity;

	@Override
	final public void onTrackInfo(TrackInfo trackInfo)
    {
		activity.removeDialog(3);
		activity.loadTask = null;
		activity.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so the dialog shows only the
		// title and description.
		if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
    }

    final AudioItem item;

    Audio542401TrackInfoCallback(Audio542401 audio542401, AudioItem audioitem)
    {
        super();
        activity = audio542401;
        item = audioitem;
    }
}
