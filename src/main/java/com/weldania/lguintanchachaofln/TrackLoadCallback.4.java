/*
 * Load listener for one AudioItem. On success it passes the item and the loaded track to the owner
 * through access$3300.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadCallback implements TrackLoader.LoadListener {

	private final AudioItem item;
	private final Audioplayer_1597235035_b0c991c388 owner;

	TrackLoadCallback(Audioplayer_1597235035_b0c991c388 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void a(LoadedTrack loadedTrack) {
		Audioplayer_1597235035_b0c991c388.access$3300(owner, item, loadedTrack);
	}

	@Override
	public final void a(String message, int errorCode) {
		// Only error codes -3 and -1 store their message in lastErrorMessage. Any other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastErrorMessage = message;
		}
	}
}
