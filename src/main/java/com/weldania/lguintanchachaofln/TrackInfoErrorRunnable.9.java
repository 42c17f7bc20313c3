package com.weldania.lguintanchachaofln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorRunnable implements Runnable {

   final AudioplayerActivity outer;

   TrackInfoErrorRunnable (final AudioplayerActivity outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);

      // Let the user know that the track info could not be loaded
      Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
