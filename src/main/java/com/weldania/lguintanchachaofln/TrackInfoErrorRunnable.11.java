/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1601282505_68998f530f player;

	TrackInfoErrorRunnable(Audioplayer_1601282505_68998f530f owner)
	{
		player = owner; }

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
