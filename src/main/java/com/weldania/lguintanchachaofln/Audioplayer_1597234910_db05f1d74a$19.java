/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597234910_db05f1d74a$19
  implements Runnable
{
  final Audioplayer_1597234910_db05f1d74a val$audioPlayerActivity;
  
  Audioplayer_1597234910_db05f1d74a$19(Audioplayer_1597234910_db05f1d74a activity)
  {
    val$audioPlayerActivity = activity;
  }
  
  @Override
  public final void run()
  {
    val$audioPlayerActivity.removeDialog(3);
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText(val$audioPlayerActivity, R.string.unable_to_get_track_info, 1).show();
  }
}
