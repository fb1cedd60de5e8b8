/*
 * Track-info callback for the owner activity. It closes dialog 3, fills the owner's info fields
 * from the item and the looked-up TrackInfo, then shows dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542399TrackInfoCallback implements TrackInfoCallback {
  final Audio542399 owner;
  final AudioItem item;

  Audio542399TrackInfoCallback(Audio542399 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.setTrackInfoTitle();
    owner.infoTitle = item.title;
    // A null TrackInfo counts as no lookup data: artist, album and year become empty strings
    // rather than null, and the dialog still opens.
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
    owner.setTrackInfoText();
    owner.showingTrackInfo = true;
    owner.clearDialogWidgetReferences();
    owner.showDialog(2);
  }
}
