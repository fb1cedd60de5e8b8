/*
 * Passes a stream metadata lookup's result for one item to the activity's showTrackInfo. On error,
 * only the two codes checked store the failing url in lastBadUrl, and every other code is dropped.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio542394DownloadListener implements MetadataTask.DownloadListener {
    final /* synthetic */ Audio542394 activity;
    final /* synthetic */ AudioItem item;
    
    Audio542394DownloadListener(Audio542394 audio542394, AudioItem audioItem) {
    	this.activity = audio542394;
        this.item = audioItem;
    }

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		this.activity.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String url, int code) {
		if (code != MetadataTask.ERROR_BAD_DATA && code != MetadataTask.ERROR_NOT_SHOUTCAST) {
		    return;
		}
		this.activity.lastBadUrl = url;
	}
}
