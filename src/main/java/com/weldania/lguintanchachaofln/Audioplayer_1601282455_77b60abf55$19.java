package com.weldania.lguintanchachaofln;

import android.widget.Toast;

/**
 *
 * Display error message when retrieval of track info failed. (on the UI thread)
 *
 */
final class TrackInfoFailedRunnable implements Runnable {

    final Audioplayer_1601282455_77b60abf55 owner;

    TrackInfoFailedRunnable(Audioplayer_1601282455_77b60abf55 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast. showingTrackInfo is left unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
