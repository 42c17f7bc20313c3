/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597236332_dc39528e8e$19 implements Runnable {

	final Audioplayer_1597236332_dc39528e8e this$0;

	Audioplayer_1597236332_dc39528e8e$19(Audioplayer_1597236332_dc39528e8e activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
