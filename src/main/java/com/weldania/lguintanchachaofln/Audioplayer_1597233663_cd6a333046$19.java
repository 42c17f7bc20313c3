/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows a toast.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597233663_cd6a333046$19 implements Runnable {
	
	final Audioplayer_1597233663_cd6a333046 this$0;
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
	Audioplayer_1597233663_cd6a333046$19(Audioplayer_1597233663_cd6a333046 mymediaplayer1) {
		super();
		this$0 = mymediaplayer1;
	}
}
