/*
 * Runnable that replaces the owner's dialog 3 with dialog 2, showing track info built only from
 * the item's title and description. The artist, album, year and shoutcast fields are set to empty
 * strings.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542399ShowInfoRunnable implements Runnable {
  final Audio542399 owner;
  final AudioItem item;

  Audio542399ShowInfoRunnable(Audio542399 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.setTrackInfoTitle();
    owner.clearDialogWidgetReferences();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    owner.setTrackInfoText();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
