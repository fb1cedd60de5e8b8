/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info text as a long toast.
 */
package com.belrato.dangduttopreggaeskaoffline;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio542398 owner;
	
	TrackInfoErrorRunnable(Audio542398 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
