/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597235135_f3c4518ad0$19 implements Runnable {
    final Audioplayer_1597235135_f3c4518ad0 m;

    Audioplayer_1597235135_f3c4518ad0$19(Audioplayer_1597235135_f3c4518ad0 m) {
        this.m = m;
    }

    @Override
    public final void run() {
        m.removeDialog(3);

        // The player instance m is the Context for the toast.
        Toast.makeText(m, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
