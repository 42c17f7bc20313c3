/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the outer activity.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597236620_5ac0743574$19 implements Runnable {
    final Audioplayer_1597236620_5ac0743574 outer;
    Audioplayer_1597236620_5ac0743574$19(final Audioplayer_1597236620_5ac0743574 activity) {
        outer = activity;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
