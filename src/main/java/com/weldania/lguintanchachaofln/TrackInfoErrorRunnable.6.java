package com.weldania.lguintanchachaofln;

import android.widget.Toast;

/**
 * Removes the waiting dialog and tells the user that the track info could not be got.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audioplayer_1597236398_037f1de628 owner;

	TrackInfoErrorRunnable(Audioplayer_1597236398_037f1de628 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed; no track info fields change and dialog 2 is not shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			   		   Toast.LENGTH_LONG).show();
	}
}
