/*
 * Receives the load result for one AudioItem: a loaded track goes with the item to
 * assignLoadedTrack, and an error stores its message only for codes -3 and -1.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadListener implements TrackLoader.LoadListener {

	TrackLoadListener(Audioplayer_1597236270_b9d1217519 player, AudioItem ai) {
		activity = player;
		item = ai;
	}

	@Override
	public final void onLoaded(LoadedTrack track) {
		activity.assignLoadedTrack(item, track);
	}

	@Override
	public final void onError(final String message, final int code) {
		if ((code == -3)
				|| (code == -1)) {
			activity.errorMessage = message;
		}
	}

	private final Audioplayer_1597236270_b9d1217519 activity;

	private final AudioItem item;

} // TrackLoadListener
