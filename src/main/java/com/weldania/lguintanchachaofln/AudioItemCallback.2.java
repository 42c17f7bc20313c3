/*
 * Passes a finished track load, together with the stored item, to the player's static handler,
 * while a load error only records its message on the player.
 */
package com.weldania.lguintanchachaofln;

final class AudioItemCallback
implements TrackLoader.LoadListener {
    final AudioItem item;
    final Audioplayer_1597237185_88bb9c950d player;

    AudioItemCallback(Audioplayer_1597237185_88bb9c950d audioplayer_1597237185_88bb9c950d, AudioItem audioItem) {
        this.player = audioplayer_1597237185_88bb9c950d;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        Audioplayer_1597237185_88bb9c950d.handleTrackLoaded(this.player, this.item, loadedTrack);
    }

    @Override
    public final void onError(String message, int code) {
        // Errors with any other code are dropped, and trackErrorMessage keeps its previous value.
        if (code == -3 || code == -1) {
            this.player.trackErrorMessage = message;
        }
    }
}
