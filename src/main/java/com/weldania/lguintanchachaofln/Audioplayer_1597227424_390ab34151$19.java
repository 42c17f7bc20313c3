/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597227424_390ab34151$19
        implements Runnable
{
    final Audioplayer_1597227424_390ab34151 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1597227424_390ab34151$19(Audioplayer_1597227424_390ab34151 audiomanager)
    {
        activity = audiomanager;
    }
}
