/*
 * Runs when track info cannot be had: it removes dialog id 3 and shows the
 * unable_to_get_track_info string as a long Toast, using the outer object as the Context.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597232409_0a980be748$19 implements Runnable {
    final Audioplayer_1597232409_0a980be748 outer;

    Audioplayer_1597232409_0a980be748$19(Audioplayer_1597232409_0a980be748 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
