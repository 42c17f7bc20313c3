/*
 * Forwards a loaded track, with its AudioItem, to player.onTrackLoaded.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadListener implements TrackLoader.LoadListener {
    final Audioplayer_1597234204_6f9c7c49b3 player;
    final AudioItem item;
    TrackLoadListener(Audioplayer_1597234204_6f9c7c49b3 player,
    	    AudioItem item) {
	this.player = player;
	this.item = item;
    }
    @Override
    public final void onLoaded(LoadedTrack track) {
	player.onTrackLoaded(item, track);
    }

    @Override
    public final void onError(String message, int errorCode) {
	// Only error codes -3 and -1 store the message in player.errorMessage; any other code is
	// ignored here.
	if (errorCode == -3 || errorCode == -1) {
	    player.errorMessage = message;
	}
    }
}
