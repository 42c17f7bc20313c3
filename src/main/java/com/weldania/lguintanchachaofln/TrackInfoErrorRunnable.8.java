/*
 * Closes the waiting dialog 3 and shows a long toast saying that the track info could not be got.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1597237245_69d6013cd8 owner;
	TrackInfoErrorRunnable(Audioplayer_1597237245_69d6013cd8 thiz) { this.owner = thiz; }

	@Override
	public final void run() {
		// Dialog 3 waits for the track info.
		owner.removeDialog(3);
		// The owner activity serves as the toast's Context.
		Toast.makeText(owner,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
