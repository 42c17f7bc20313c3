/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597233885_07dbf0990c$19 implements Runnable {
    final Audioplayer_1597233885_07dbf0990c activity;

    Audioplayer_1597233885_07dbf0990c$19(Audioplayer_1597233885_07dbf0990c activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
