/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's context.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1597227360_89cdc8f2c9 owner;
    
    TrackInfoErrorRunnable(Audioplayer_1597227360_89cdc8f2c9 theOwner) {
        owner = theOwner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
