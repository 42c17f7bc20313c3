package com.weldania.lguintanchachaofln;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and tells the user the track info could not be read.
 */
final class Audioplayer_1597233207_3f4e76acb3$19
    implements Runnable
{
    final Audioplayer_1597233207_3f4e76acb3 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1597233207_3f4e76acb3$19(Audioplayer_1597233207_3f4e76acb3 activity)
    {
        outer = activity;
    }
}
