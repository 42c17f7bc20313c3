/*
 * Passes a finished track load to the activity along with the item that started it. For an error,
 * it stores the message as the activity's last error only when the code is -3 or -1 and ignores
 * any other code.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadCallback implements TrackLoader.LoadListener {
    final AudioplayerActivity outer;
    final AudioItem audioItem;

    TrackLoadCallback(AudioplayerActivity activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    final public void onLoaded(LoadedTrack track) {
        outer.onLoaded(audioItem, track);
    }

    @Override
    final public void onError(String message, int error) {
        if (error == -3 || error == -1) {
            outer.lastErrorMessage = message;
        }
    }
}
