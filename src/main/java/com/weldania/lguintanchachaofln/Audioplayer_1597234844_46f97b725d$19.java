/*
 * Runnable that removes dialog 3 from the player and shows a toast with unable_to_get_track_info.
 * The 1 passed to makeText equals Toast.LENGTH_LONG.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597234844_46f97b725d$19 implements Runnable {
	final /* synthetic */ Audioplayer_1597234844_46f97b725d this$0;
	Audioplayer_1597234844_46f97b725d$19(Audioplayer_1597234844_46f97b725d player) {
		this.this$0 = player;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
