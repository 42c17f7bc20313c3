/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597236538_b80744e5b1$19 implements Runnable
{

	Audioplayer_1597236538_b80744e5b1$19(Audioplayer_1597236538_b80744e5b1 audioplayer_1597236538_b80744e5b)
	{
		owner = audioplayer_1597236538_b80744e5b;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1597236538_b80744e5b1 owner;
}
