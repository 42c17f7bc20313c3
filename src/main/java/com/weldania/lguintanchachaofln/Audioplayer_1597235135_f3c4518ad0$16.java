/*
 * Listener for one AudioItem's track load that hands a finished load to the static onTrackLoaded
 * of Audioplayer_1597235135_f3c4518ad0, passing the captured player and item.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597235135_f3c4518ad0$16 implements TrackLoader.LoadListener {
    final Audioplayer_1597235135_f3c4518ad0 m;
    final AudioItem item;

    Audioplayer_1597235135_f3c4518ad0$16(Audioplayer_1597235135_f3c4518ad0 m, AudioItem item) {
        this.m = m;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack info) {
        Audioplayer_1597235135_f3c4518ad0.onTrackLoaded(this.m, this.item, info);
    }

    @Override
    public final void onError(String message, int trackType) {
        // Only track types -3 and -1 store the message in m.lastErrorMessage; any other type
        // leaves it unchanged.
        if (trackType == -3 || trackType == -1) {
            m.lastErrorMessage = message;
        }
    }
}
