/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched, using the
 * owner as the Context.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1597233558_8277fb4e8b owner;

    TrackInfoErrorRunnable(final Audioplayer_1597233558_8277fb4e8b audioplayer) {
        this.owner = audioplayer;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
