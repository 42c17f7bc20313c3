/*
 * Runnable that removes dialog 3 on player and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audioplayer_1597236678_4cb5be895a player;

	TrackInfoErrorTask(Audioplayer_1597236678_4cb5be895a track) {
		player = track;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
