/*
 * Runs when track info could not be obtained: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, using the player as context.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1597234204_6f9c7c49b3 player;

    TrackInfoErrorTask(Audioplayer_1597234204_6f9c7c49b3 player) {
	this.player = player;
    }

    @Override
    public final void run() {
	player.removeDialog(3);
	Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
