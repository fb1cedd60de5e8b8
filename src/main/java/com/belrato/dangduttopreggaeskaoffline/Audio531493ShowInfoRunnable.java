package com.belrato.dangduttopreggaeskaoffline;

/**
* Shows the track info dialog with only the item's own title and description.
*/
final class Audio531493ShowInfoRunnable implements Runnable {
final  Audio531493 owner;
final AudioItem item;
  Audio531493ShowInfoRunnable(Audio531493 audio531493, AudioItem audioitem)
       {
          owner = audio531493;
          item = audioitem;
       }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        // These fields are cleared so nothing from a previous track shows. Only the title and
        // description come from the item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
