/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{
    final AudioplayerActivity outer;


	AudioplayerActivity$19(AudioplayerActivity outer)
    {
        this.outer = outer;
    }


    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
