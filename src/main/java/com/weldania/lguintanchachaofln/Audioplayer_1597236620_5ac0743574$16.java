/*
 * Load listener bound to one AudioItem of the outer activity. A loaded track goes to the outer
 * onLoaded together with the captured item, and an error message is stored in loadErrorMessage
 * only for the two causes checked.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597236620_5ac0743574$16 implements TrackLoader.LoadListener {
    final Audioplayer_1597236620_5ac0743574 outer;final AudioItem item;
    Audioplayer_1597236620_5ac0743574$16(final Audioplayer_1597236620_5ac0743574 activity, final AudioItem audioItem) {
        outer = activity;item = audioItem;
    }
    
    
    @Override
    public final void onError(String message, int cause) {
        // Only causes -3 and -1 keep their message
        if (cause == -3 || cause == -1) {
            outer.loadErrorMessage = message;
        }
    }

    @Override
    public final void onTrackLoaded(LoadedTrack info) {
        Audioplayer_1597236620_5ac0743574$16.this.outer.onLoaded(Audioplayer_1597236620_5ac0743574$16.this.item, info);
    }
}
