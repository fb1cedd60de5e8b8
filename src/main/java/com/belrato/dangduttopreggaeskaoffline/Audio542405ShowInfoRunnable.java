/*
 * Shows the Audio542405 info dialog for one item without lookup data: closes dialog 3, clears
 * trackInfoTask and pendingTrack, and fills title and description from the item.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542405ShowInfoRunnable implements Runnable {

    final Audio542405 outer;

    final AudioItem item;

    Audio542405ShowInfoRunnable(Audio542405 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the info callback but with no metadata.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.trackTitle = item.title;
        // Blanked rather than left as they were, so values from an earlier track don't show.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
