/*
 * Removes dialog 3 from the owning player and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597232471_ad30822159$19 implements Runnable {
  final Audioplayer_1597232471_ad30822159 this$0;

  Audioplayer_1597232471_ad30822159$19(Audioplayer_1597232471_ad30822159 this$0)  {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
