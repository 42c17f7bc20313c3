/*
 * Runnable that closes the player's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class LoadFailedToast implements Runnable
{
	final Audioplayer_1597233501_5ca4120203 player;
	
	LoadFailedToast(Audioplayer_1597233501_5ca4120203 player)
	{
		this.player = player;
	}
	
	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast toast = 
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
