/*
 * Load listener for one AudioItem that passes a loaded track, together with the item, to player
 * through access$3300, and keeps an error message on player only for some failure reasons.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadCallback implements TrackLoader.LoadListener {
	final AudioItem item;
	final Audioplayer_1597236678_4cb5be895a player;

	TrackLoadCallback(Audioplayer_1597236678_4cb5be895a track, AudioItem audioItem) {
		player = track;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track) {
		Audioplayer_1597236678_4cb5be895a.access$3300(player, item, track);
	}

	@Override
	public final void onError(String error, int reason) {
		// Reasons -3 and -1 store the error text in loadErrorMessage; -2 and every other reason
		// are ignored, which leaves any earlier message in place.
		switch (reason) {
		case -3:
		case -1:
			player.loadErrorMessage = error;
			return;
		case -2:
		default:
			return;
		}
	}
}
