/*
 * Takes one lookup result for the captured item and copies it into the owner's track info fields,
 * ending with the same reset and dialog switch as the fallback runnable.
 */
package com.belrato.dangduttopreggaeskaoffline;

/**
 * Fills the owner's track info fields from the result and shows dialog 2 in place of dialog 3.
 */
final class Audio531492TrackInfoCallback implements TrackInfoCallback {
    final Audio531492 owner;
    final AudioItem item;

    Audio531492TrackInfoCallback(Audio531492 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // Once the result is in, the finished task is dropped, so nothing is left to cancel.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so nothing from an earlier track is kept.
        // Title and description always come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked whether or not a result arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfo = null;
        owner.showDialog(2);
    }
}
