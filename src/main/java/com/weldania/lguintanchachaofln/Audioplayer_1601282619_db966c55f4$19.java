/*
 * Removes dialog 3 and shows a long toast saying the track details could not be fetched.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1601282619_db966c55f4$19 implements Runnable {
	final Audioplayer_1601282619_db966c55f4 outer;
	
	Audioplayer_1601282619_db966c55f4$19(
			Audioplayer_1601282619_db966c55f4 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
