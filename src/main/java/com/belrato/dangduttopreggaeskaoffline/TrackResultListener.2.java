/*
 * Forwards a track result to the owner's showTrackInfo; on error it records the returned HTML for
 * some status codes and ignores all others.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackResultListener implements Callbacks.ResultListener{
	final Audio542398 owner;
	final AudioItem item;
	
	TrackResultListener(Audio542398 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int status) {
		// Only these two status codes keep the returned HTML
		switch(status) {
		// Case -3 falls through to -1, so both codes store the HTML in lastBadHtml.
		case -3:
		case -1: owner.lastBadHtml = html;
		}
	}
}
