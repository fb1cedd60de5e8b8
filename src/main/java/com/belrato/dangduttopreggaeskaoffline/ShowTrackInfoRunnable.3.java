/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast blanked, then removes dialog 3 and shows dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class ShowTrackInfoRunnable
        implements Runnable {
    final AudioItem item;
    final AudioActivity owner;

    ShowTrackInfoRunnable(AudioActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioActivity.clearTrackInfo(owner);
        AudioActivity.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        AudioActivity.fillTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
