/*
 * Closes dialog 3 and tells the user, with a long toast, that track information could not be
 * obtained.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597237067_291a43d65f$19 implements Runnable {
    final Audioplayer_1597237067_291a43d65f this$0;

    Audioplayer_1597237067_291a43d65f$19(Audioplayer_1597237067_291a43d65f paramAudioplayer_1597237067_291a43d65f) {
        this$0 = paramAudioplayer_1597237067_291a43d65f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
