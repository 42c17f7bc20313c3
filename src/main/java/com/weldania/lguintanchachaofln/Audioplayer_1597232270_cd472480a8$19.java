/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597232270_cd472480a8$19 implements Runnable {
	
	final Audioplayer_1597232270_cd472480a8 this$0;

	Audioplayer_1597232270_cd472480a8$19(Audioplayer_1597232270_cd472480a8 activity) {
		super();
		this.this$0 = activity;
	}

	@Override
    public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
