/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597237006_3f18223fbf$19
    implements Runnable
{

    final Audioplayer_1597237006_3f18223fbf this$0;

    Audioplayer_1597237006_3f18223fbf$19(Audioplayer_1597237006_3f18223fbf activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
