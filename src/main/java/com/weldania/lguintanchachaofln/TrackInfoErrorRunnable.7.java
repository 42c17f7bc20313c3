/*
 * Closes the player's dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
    final Audioplayer_1597237185_88bb9c950d player;

    TrackInfoErrorRunnable(Audioplayer_1597237185_88bb9c950d audioplayer_1597237185_88bb9c950d) {
        this.player = audioplayer_1597237185_88bb9c950d;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
