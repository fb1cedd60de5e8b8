/*
 * Forwards a finished metadata download for one item to showTrackInfo, or records the failing URL
 * in lastBadHtml.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackItemListener implements MetadataTask.DownloadListener {
	final Audio531489 audio;
	final AudioItem item;

	TrackItemListener(Audio531489 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackResult) {
		audio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only bad-data and not-Shoutcast errors are recorded; every other code is ignored.
		switch (code) {
		case MetadataTask.ERROR_BAD_DATA:
		case MetadataTask.ERROR_NOT_SHOUTCAST:
			audio.lastBadHtml = url;
			break;
		}
	}
}
