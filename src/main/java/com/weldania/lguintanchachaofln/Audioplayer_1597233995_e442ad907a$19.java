/*
 * Ends a track-info request that produced nothing. It closes dialog 3 and shows the
 * unable_to_get_track_info message as a toast.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597233995_e442ad907a$19
  implements Runnable
{
  final Audioplayer_1597233995_e442ad907a this$0;
  
  Audioplayer_1597233995_e442ad907a$19(Audioplayer_1597233995_e442ad907a activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
