/*
 * Completion callback for a track-info lookup. It closes dialog 3 and drops the activity's
 * infoTask and pendingTrackInfoItem references. It copies the item's title and description, plus
 * any returned artist, album and year, into the activity, then opens dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542402TrackInfoCallback implements TrackInfoCallback {

    final Audio542402 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset is reset to 0, so each newly shown track info starts from the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }

    Audio542402TrackInfoCallback(Audio542402 audio542402, AudioItem audioitem)
    {
        activity = audio542402;
        item = audioitem;
    }
}
