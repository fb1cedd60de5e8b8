/*
 * Receives fetched TrackInfo and shows it in the activity's track-info dialog: title and
 * description come from the item, while artist, album and year come from the result or are blanked
 * when it is null.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoReceiver
        implements TrackInfoCallback {
    final AudioItem item;
    final AudioActivity owner;

    TrackInfoReceiver(AudioActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        AudioActivity.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        AudioActivity.fillTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the views are filled, the reverse of the order in
        // ShowTrackInfoRunnable.
        AudioActivity.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

}
