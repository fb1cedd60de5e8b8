package com.belrato.dangduttopreggaeskaoffline;

final class Audio542401TrackInfoCallback implements TrackInfoCallback
{
    final Audio542401 this$0;

	@Override
	final public void onTrackInfo(TrackInfo trackInfo)
    {
		// Dialog 3 is removed before dialog 2 is shown. When no track info came back, artist,
		// album and year become empty strings.
		this$0.removeDialog(3);
		this$0.loadTask = null;
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
		// The shoutcast field is always cleared, and the description always comes from the item
		// rather than the lookup.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
    }

    final AudioItem item;

    Audio542401TrackInfoCallback(Audio542401 audio542401, AudioItem audioitem)
    {
        super();
        this$0 = audio542401;
        item = audioitem;
    }
}
