/*
 * Receives the outcome of a MetadataTask lookup for one AudioItem. A result goes to the activity's
 * showTrackInfo along with that item, and an error may record the URL.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542392DownloadListener implements MetadataTask.DownloadListener
{
	final Audio542392 audio;
	final AudioItem item;

	Audio542392DownloadListener(Audio542392 audio, AudioItem item)
	{
		super();

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackResult)
	{
		// There is no null check here, so the result reaches showTrackInfo unchanged.
		audio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only error codes -3 and -1 store the HTML; any other code is ignored.
		if (code != MetadataTask.ERROR_BAD_DATA && code != MetadataTask.ERROR_NOT_SHOUTCAST)
		{
			return;
		}

		audio.lastInfoHtml = url;
	}
}
