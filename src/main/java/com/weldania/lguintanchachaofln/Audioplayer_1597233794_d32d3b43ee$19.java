/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a toast.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597233794_d32d3b43ee$19 implements Runnable {
    @Override
    public final void run() {
      this$0.removeDialog(3);
      // The value 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1597233794_d32d3b43ee this$0;

    Audioplayer_1597233794_d32d3b43ee$19(Audioplayer_1597233794_d32d3b43ee activity) {
      this$0 = activity;
    }
}
