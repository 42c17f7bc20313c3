/*
 * Removes a dialog from the activity and shows a long toast saying track info could not be
 * retrieved.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioplayerActivity outer;

    TrackInfoErrorRunnable(AudioplayerActivity activity) {
        outer = activity;
    }

    @Override
    final public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
