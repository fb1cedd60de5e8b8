/*
 * Passes a lookup result for one item on to Audio542403.showTrackInfo, and keeps the HTML of some
 * failed lookups in lastBadHtml.
 */
package com.belrato.dangduttopreggaeskaoffline;

import com.belrato.dangduttopreggaeskaoffline.TrackLookup.ResultListener;

final class TrackResultListener implements ResultListener {
	final Audio542403 audio;
	final AudioItem item;

	TrackResultListener(Audio542403 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void a(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void a(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML. Any other code is ignored.
		switch(errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	} 
}
