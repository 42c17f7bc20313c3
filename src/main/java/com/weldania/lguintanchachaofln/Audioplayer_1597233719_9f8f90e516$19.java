/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1597233719_9f8f90e516$19 implements Runnable {
    final /* synthetic */ Audioplayer_1597233719_9f8f90e516 this$0;

    Audioplayer_1597233719_9f8f90e516$19(Audioplayer_1597233719_9f8f90e516 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
