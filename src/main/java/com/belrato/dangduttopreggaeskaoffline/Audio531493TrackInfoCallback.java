/*
 * Handles a finished TrackInfoCallback lookup for Audio531493. It closes dialog 3, clears infoTask
 * and pendingInfoItem, fills the track info fields from the stored item and the result, and opens
 * dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

/**
* Fills in the track info fields and shows the track info dialog.
*/
final class Audio531493TrackInfoCallback implements TrackInfoCallback {
	final  Audio531493 owner;
	final AudioItem item;
    Audio531493TrackInfoCallback(Audio531493 audio531493, AudioItem audioitem)
       {
          owner = audio531493;
          item = audioitem;
       }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // With a null result, artist, album and year are set to empty strings, so values from an
        // earlier track are not shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared for every result, since this lookup supplies no stream
        // server data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingInfoItem = null;
        owner.showDialog(2);
    }
}
