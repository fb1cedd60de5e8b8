/*
 * Runnable that opens dialog 2 of Audio531481 for an item that has no fetched details. It removes
 * dialog 3 and clears the task and the pending item. It takes the title and description from the
 * item and leaves the artist, album, year and shoutcast fields empty.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531481ShowInfoRunnable implements Runnable {
    final Audio531481 audio;
    final AudioItem item;

    Audio531481ShowInfoRunnable(Audio531481 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.mInfoTask = null;
        this.audio.mTrackInfoItem = null;
        this.audio.mTrackInfoTitle = this.item.title;
        this.audio.mTrackInfoArtist = "";
        this.audio.mTrackInfoAlbum = "";
        this.audio.mTrackInfoYear = "";
        this.audio.mTrackInfoShoutcast = "";
        this.audio.mTrackInfoDescription = this.item.description;
        // Reset to 0 so that each item's info opens scrolled to the top.
        this.audio.mTrackInfoScrollY = 0;
        this.audio.mShowingTrackInfo = true;
        // mShowingTrackInfo is set before the dialog opens, as in the path with info.
        this.audio.showDialog(2);
    }
}
