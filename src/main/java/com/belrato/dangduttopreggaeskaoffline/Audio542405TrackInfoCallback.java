/*
 * Takes the result of a track info lookup for one AudioItem and copies it into the Audio542405
 * screen's track fields, then swaps dialog 3 for dialog 2. A null result leaves artist, album and
 * year empty. Title and description come from the item in every case.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542405TrackInfoCallback implements TrackInfoCallback {

    final Audio542405 outer;

    final AudioItem item;

    Audio542405TrackInfoCallback(Audio542405 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackTitle = item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);
    }
}
