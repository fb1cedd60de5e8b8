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
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the message in lastHtml. All other errors are ignored.
		if(i == -3 || i == -1) {
            activity.lastHtml = s;
            return;
        }
	}
}
