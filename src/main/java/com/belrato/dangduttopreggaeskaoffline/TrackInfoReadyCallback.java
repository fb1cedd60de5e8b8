package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	  final Audio542397 owner;
	  final AudioItem item;
	  
	  TrackInfoReadyCallback(Audio542397 owner, AudioItem item) {
	     this.owner = owner;
	     this.item = item;
	  }
	  
	  /**
	   * Fields are set before showDialog(2) so the dialog shows this item; a null info
	   * blanks artist, album and year rather than keeping the previous track's values.
	   */
	  @Override
	  public final void onTrackInfo(TrackInfo info) 
	  {
	     owner.removeDialog(3);
	     owner.trackInfoLoader = null;
	     owner.trackInfoTitle = item.title;
	     
	     if (info != null)
	     {
	        owner.trackInfoArtist = info.artist;
	        owner.trackInfoAlbum = info.album;
	        owner.trackInfoYear = info.year;
	     }
	     
	     else
	     {
	        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
	     }
	     
	     owner.trackInfoShoutcast = "";
	     owner.trackInfoDescription = item.description;
	     owner.trackInfoScrollY = 0;
	     owner.showingTrackInfo = true;
	     owner.pendingItem = null;
	     owner.showDialog(2);
	  }
}
