/*
 * Runnable that removes dialog 3 on the player and shows the unable_to_get_track_info string in a
 * long Toast.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597227115_400bd27aa3$19 implements Runnable {
    final Audioplayer_1597227115_400bd27aa3 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1597227115_400bd27aa3$19(Audioplayer_1597227115_400bd27aa3 player)
    {
        outer = player;
    }
}
