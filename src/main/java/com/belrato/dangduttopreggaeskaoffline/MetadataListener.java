package com.belrato.dangduttopreggaeskaoffline;

final class MetadataListener implements MetadataTask.DownloadListener {
	final AudioItem item;
	final Audio531491 owner;
	MetadataListener(Audio531491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 keep the HTML. Other codes are ignored.
		if (code == -1 || code == -3){
			this.owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}
}
