/*
 * Passes track load results for one AudioItem to the activity: a loaded track goes to
 * handleTrackLoaded, while an error only stores its message when the code is -3 or -1.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233885_07dbf0990c$16 implements TrackLoader.LoadListener {
    final Audioplayer_1597233885_07dbf0990c activity;
    final AudioItem item;

    Audioplayer_1597233885_07dbf0990c$16(Audioplayer_1597233885_07dbf0990c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoadError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.loadErrorMessage = message;
        }
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack) {
        activity.handleTrackLoaded(item, loadedtrack);
    }
}
