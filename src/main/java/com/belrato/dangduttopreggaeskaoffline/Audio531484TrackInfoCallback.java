/*
 * Ends a track info lookup for one item. It closes dialog 3, drops the activity's task and fills
 * the info fields from the item and the result. It then resets the scroll to zero and opens dialog
 * 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531484TrackInfoCallback implements TrackInfoCallback {
  final Audio531484 audio;
  final AudioItem item;
 
  Audio531484TrackInfoCallback(final Audio531484 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    
    audio.infoTask = null;

    audio.infoTitle = item.title;
    
    // A null result leaves artist, album and year empty.
    if (trackInfo != null) {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoYear = trackInfo.year;
    }
    else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;

    audio.infoScrollY = 0;

    audio.showingTrackInfo = true;
    // The pending item is cleared only after showingTrackInfo is set.
    audio.pendingTrackItem = null;
    audio.showDialog(2);
  }
}
