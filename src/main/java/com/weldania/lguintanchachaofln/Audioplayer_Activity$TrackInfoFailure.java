/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast instead of
 * opening the detail dialog.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_Activity$TrackInfoFailure implements Runnable {
	final Audioplayer_Activity this$0;

	Audioplayer_Activity$TrackInfoFailure(final Audioplayer_Activity this$0) {
		super();

		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
