/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained; no detail
 * fields are changed.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audioplayer_1597236453_d1a4d99cff$19 implements Runnable {
	final Audioplayer_1597236453_d1a4d99cff owner;

	Audioplayer_1597236453_d1a4d99cff$19(Audioplayer_1597236453_d1a4d99cff owner_) { owner = owner_; }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
