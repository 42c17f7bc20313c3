/*
 * Closes dialog 3 and shows a toast saying the track info could not be obtained; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597234137_2c4c0b1e40$19
  implements Runnable
{
  final Audioplayer_1597234137_2c4c0b1e40 this$0;

  Audioplayer_1597234137_2c4c0b1e40$19(Audioplayer_1597234137_2c4c0b1e40 player)
  {
    this$0 = player;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
