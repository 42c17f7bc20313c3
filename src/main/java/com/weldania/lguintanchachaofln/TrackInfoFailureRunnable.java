/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string resource when
 * track info could not be obtained.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    private final AudioplayerActivity owner;

    TrackInfoFailureRunnable(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // unable to get info for the track
        owner.removeDialog(3);

        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
