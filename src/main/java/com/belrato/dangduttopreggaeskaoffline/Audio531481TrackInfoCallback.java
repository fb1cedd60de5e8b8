/*
 * Receives the result of a track-info lookup for one item and opens dialog 2 of Audio531481 with
 * it, after removing dialog 3 and dropping the finished task. The title and description always
 * come from the item. The shoutcast text is always cleared.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531481TrackInfoCallback implements TrackInfoCallback {
    final Audio531481 audio;
    final AudioItem item;

    Audio531481TrackInfoCallback(Audio531481 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.mInfoTask = null;
        this.audio.mTrackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            this.audio.mTrackInfoArtist = info.artist;
            this.audio.mTrackInfoAlbum = info.album;
            this.audio.mTrackInfoYear = info.year;
        } else {
            this.audio.mTrackInfoArtist = "";
            this.audio.mTrackInfoAlbum = "";
            this.audio.mTrackInfoYear = "";
        }
        this.audio.mTrackInfoShoutcast = "";
        this.audio.mTrackInfoDescription = this.item.description;
        this.audio.mTrackInfoScrollY = 0;
        this.audio.mShowingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog opens.
        this.audio.mTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
