/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of the
 * track dialog.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audioplayer_1597235035_b0c991c388 owner;

	TrackInfoErrorRunnable(Audioplayer_1597235035_b0c991c388 owner) {
		this.owner = owner;

	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
