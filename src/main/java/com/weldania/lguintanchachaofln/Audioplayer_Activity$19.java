/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_Activity$19
    implements Runnable
{

    final Audioplayer_Activity outer;

    Audioplayer_Activity$19(Audioplayer_Activity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
