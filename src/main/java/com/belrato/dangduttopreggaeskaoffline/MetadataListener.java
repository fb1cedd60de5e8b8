/*
 * Receives MetadataTask results for one AudioItem: a result goes to the owner's showTrackInfo, and
 * a not-Shoutcast or bad-data error stores the URL in lastBadHtml.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class MetadataListener implements MetadataTask.DownloadListener {
	final AudioItem item;
	final Audio531491 owner;
	MetadataListener(Audio531491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		if (code == MetadataTask.ERROR_NOT_SHOUTCAST || code == MetadataTask.ERROR_BAD_DATA){
			this.owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}
}
