package com.belrato.dangduttopreggaeskaoffline;

final class Audio531484ShowInfoRunnable implements Runnable {
  final Audio531484 audio;
  final AudioItem item;
  
  Audio531484ShowInfoRunnable(final Audio531484 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Same outcome as the track-info callback, but with no track info. Here the pending item is
   * cleared before the fields are filled.
   */
  @Override
  public final void run() {
    audio.removeDialog(3);
    
    audio.infoTask = null;
    audio.pendingTrackItem = null;

    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    
    audio.infoScrollY = 0;
    
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
