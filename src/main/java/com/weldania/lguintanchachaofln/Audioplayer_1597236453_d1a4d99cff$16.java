/*
 * Listener that passes a loaded track and its item to the owner through access$3300, or records
 * some load errors on the owner.
 */
package com.weldania.lguintanchachaofln;

// Receives the result of loading a track
final class Audioplayer_1597236453_d1a4d99cff$16 implements TrackLoader.LoadListener {
	final Audioplayer_1597236453_d1a4d99cff owner;
	final AudioItem item;

	Audioplayer_1597236453_d1a4d99cff$16(Audioplayer_1597236453_d1a4d99cff owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack) {
		Audioplayer_1597236453_d1a4d99cff.access$3300(owner, item, loadedTrack);
	}

	@Override
	public final void onLoadError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 store their message on the owner; any other code is ignored
		// here.
		if (errorCode == -3 || errorCode == -1) {
			owner.loadErrorMessage = errorMessage;
		}
	}
}
