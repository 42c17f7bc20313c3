package com.weldania.lguintanchachaofln;

import android.widget.Toast;

// OnError method to alert the user that track info is unavailable
final class Audioplayer_1597227176_4638b7cc38$19 implements Runnable {
    final /* synthetic */ Audioplayer_1597227176_4638b7cc38 outer;

    Audioplayer_1597227176_4638b7cc38$19(Audioplayer_1597227176_4638b7cc38 audioplayer_1597227176_4638b7cc38) {
        this.outer = audioplayer_1597227176_4638b7cc38;
    }

     @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not
        // hidden behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
