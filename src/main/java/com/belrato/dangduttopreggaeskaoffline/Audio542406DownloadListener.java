/*
 * Forwards metadata download results to the host Audio542406. A success shows track info for the
 * stored item; bad-data and not-shoutcast errors record the URL in lastBadHtml, and other error
 * codes are ignored.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542406DownloadListener implements MetadataTask.DownloadListener {

	/**
	 * Store the host activity
	 */
	final Audio542406 audio;

	/**
	 * The audio item
	 */
	final AudioItem item;

	Audio542406DownloadListener(Audio542406 audio, AudioItem item) {

		this.audio = audio;

		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackResult trackResult) {
		
		audio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String url, int code) {
		
		switch (code) {
		case MetadataTask.ERROR_BAD_DATA:
		case MetadataTask.ERROR_NOT_SHOUTCAST:
			audio.lastBadHtml = url;
			break;
		}
	}
}
