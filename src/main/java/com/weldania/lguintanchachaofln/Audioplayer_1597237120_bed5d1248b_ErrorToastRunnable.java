/*
 * Runnable that removes dialog 3 from its owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597237120_bed5d1248b_ErrorToastRunnable implements Runnable
{
	Audioplayer_1597237120_bed5d1248b_ErrorToastRunnable(Audioplayer_1597237120_bed5d1248b _aud)
	{
		owner = _aud;
	}

	private final Audioplayer_1597237120_bed5d1248b owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
