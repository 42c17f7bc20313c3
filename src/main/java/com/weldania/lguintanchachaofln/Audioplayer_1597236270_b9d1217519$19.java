/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, leaving the
 * track fields and infoLoaded unchanged.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Audioplayer_1597236270_b9d1217519 player) {
		activity = player;
	}

	@Override
	public final void run() {

		// Remove progress dialog
		activity.removeDialog(3);

		Toast.makeText(activity,
						R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
						.show();

	}

	private final Audioplayer_1597236270_b9d1217519 activity;

} // TrackInfoErrorRunnable
