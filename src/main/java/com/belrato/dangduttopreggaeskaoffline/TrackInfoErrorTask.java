/*
 * A Runnable that removes the owner's dialog with id 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belrato.dangduttopreggaeskaoffline;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Activity owner;

	TrackInfoErrorTask(Activity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
