/*
 * Ends a track info lookup for one item by filling the activity's track info fields and swapping
 * dialog 3 for dialog 2. Title and description always come from the item, and the shoutcast text
 * is always cleared.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531482TrackInfoCallback implements TrackInfoCallback {
    final Audio531482 activity;

    final AudioItem item;

    
    Audio531482TrackInfoCallback(Audio531482 audio531482,
    final AudioItem item) {
this.activity = audio531482;
this.item = item;
    }

    @Override
    public final void onTrackInfo(
        final TrackInfo pTrackInfo) {
activity.removeDialog(3);
activity.hideTrackInfoProgress();
activity.trackInfoTitle = item.title;
// A null result still opens dialog 2, with artist, album and year set to empty strings.
if (pTrackInfo != null) {
    activity.trackInfoArtist = pTrackInfo.artist;
    activity.trackInfoAlbum = pTrackInfo.album;
    activity.trackInfoYear = pTrackInfo.year;
} else {
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
}
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
activity.showTrackInfoFields();
activity.showingTrackInfo = true;
activity.clearTrackInfoFields();
activity.showDialog(2);
    }

}
