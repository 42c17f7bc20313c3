/*
 * Forwards a track loader's outcome to the owning player. A loaded track goes to handleLoadedTrack
 * together with the item it was requested for. For error codes -3 and -1, only the message is
 * stored on the owner, and other codes are ignored.
 */
package com.weldania.lguintanchachaofln;

/**
 *
 * Listen for track load responses or errors...
 *
 */
final class TrackLoadListener implements TrackLoader.LoadListener {

    final Audioplayer_1601282455_77b60abf55 owner;
    final AudioItem item;

    TrackLoadListener(Audioplayer_1601282455_77b60abf55 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        owner.handleLoadedTrack(item, loadedTrack);
    }

    @Override
    public final void onLoadError(String errorMessage, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.loadErrorMessage = errorMessage;
                break;
        }
    }
}
