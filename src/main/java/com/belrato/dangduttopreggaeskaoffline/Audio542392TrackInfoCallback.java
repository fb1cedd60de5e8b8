/*
 * Takes the result of a track-info lookup for one item and fills the activity's info fields from
 * it before showing dialog 2.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542392TrackInfoCallback implements TrackInfoCallback
{
	final Audio542392 audio;
	final AudioItem item;

	Audio542392TrackInfoCallback(Audio542392 audio, AudioItem item)
	{
		super();

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Got our track info:
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;

		// A null info still opens the dialog, with artist, album and year as empty strings; the
		// title and description always come from the bound item.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfo = null;
		audio.showDialog(2);
	}
};
