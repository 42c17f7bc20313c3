/*
 * Load listener that hands a loaded track and its item to the owner activity and keeps some error
 * messages on it.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadCallback implements TrackInfoLoader.LoadListener {
    final AudioplayerActivity             owner;
    final AudioItem             item;

    TrackLoadCallback(AudioplayerActivity activity, AudioItem audioitem) {
        owner = activity;
          item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        owner.onTrackLoaded(item, loadedTrack);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message; any other code is ignored and trackErrorMessage
        // keeps its previous value.
        if(i == -3 || i == -1)
            owner.trackErrorMessage = s;
    }
}
