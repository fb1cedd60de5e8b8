/*
 * Hands one item's metadata result to the activity's showTrackInfo. On error it stores the url in
 * lastMetadataHtml only for the bad-data and not-shoutcast codes, and other codes are ignored.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531485DownloadListener implements MetadataTask.DownloadListener {
	final Audio531485 outer;
	final AudioItem item;

	Audio531485DownloadListener(Audio531485 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
		case MetadataTask.ERROR_BAD_DATA:
		case MetadataTask.ERROR_NOT_SHOUTCAST:
			outer.lastMetadataHtml = url;
		}
	}
}
