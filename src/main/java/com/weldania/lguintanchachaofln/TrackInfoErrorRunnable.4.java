/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string in
 * its place.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    TrackInfoErrorRunnable(Audioplayer_1597234065_2fcbf15b59 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1597234065_2fcbf15b59 owner;
}
