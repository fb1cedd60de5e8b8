package com.belrato.dangduttopreggaeskaoffline;

final class Audio542401ShowInfoRunnable implements Runnable
{
    final Audio542401 activity;
    final AudioItem item;

    @Override
	public final void run()
    {
        // This matches Audio542401TrackInfoCallback with no lookup data: only the title and
        // description come from the item. Unlike that callback, pendingItem is cleared before the
        // fields are filled.
        activity.removeDialog(3);
        activity.loadTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio542401ShowInfoRunnable(Audio542401 audio542401, AudioItem audioitem)
    {
        super();
        activity = audio542401;
        item = audioitem;
    }
}
