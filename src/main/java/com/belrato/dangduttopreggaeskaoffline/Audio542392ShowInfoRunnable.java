/*
 * Opens the track-info dialog for one item when no lookup data is available, and clears the
 * activity's task and pending item so nothing waits on a lookup any more.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542392ShowInfoRunnable implements Runnable
{
	final Audio542392 audio;
	final AudioItem item;

	Audio542392ShowInfoRunnable(Audio542392 audio, AudioItem item)
	{
		super();

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description; every lookup field is empty.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll offset is reset to 0 so the dialog opens at the top.
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
};
