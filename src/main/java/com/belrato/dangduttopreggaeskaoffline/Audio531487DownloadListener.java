/*
 * Sends one item's metadata result to the activity's showTrackInfo. On error it saves the url in
 * lastHtml for the bad-data and not-shoutcast codes only, and other codes change nothing.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class Audio531487DownloadListener implements MetadataTask.DownloadListener {
	final Audio531487 activity;
    final AudioItem item;
    
    Audio531487DownloadListener(Audio531487 audio, AudioItem item) {
    	activity = audio;
    	this.item = item;
    }
	
	@Override
	public final void onResult(TrackMetadata trackresult) {
        activity.showTrackInfo(item, trackresult);
	}

	@Override
	public final void onError(String url, int code) {
		if(code == MetadataTask.ERROR_BAD_DATA || code == MetadataTask.ERROR_NOT_SHOUTCAST) {
            activity.lastHtml = url;
            return;
        }
	}
}
