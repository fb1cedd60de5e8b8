package com.belrato.dangduttopreggaeskaoffline;

final class Audio542401ShowInfoRunnable implements Runnable
{
    final Audio542401 this$0;
    final AudioItem item;

    @Override
	public final void run()
    {
        // This matches Audio542401TrackInfoCallback with no lookup data: only the title and
        // description come from the item. Unlike that callback, pendingItem is cleared before the
        // fields are filled.
        this$0.removeDialog(3);
        this$0.loadTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.infoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio542401ShowInfoRunnable(Audio542401 audio542401, AudioItem audioitem)
    {
        super();
        this$0 = audio542401;
        item = audioitem;
    }
}
