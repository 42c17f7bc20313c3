/*
 * Fills the player's track fields from the AudioItem alone, then persists them, marks info loaded
 * and shows dialog 2, ending in the same state as a null info result.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoRunnable implements Runnable {

	TrackInfoRunnable(Audioplayer_1597236270_b9d1217519 player, AudioItem ai) {
		activity = player;
		item = ai;
	}

	@Override
	public final void run() {

		// Remove progress dialog
		activity.removeDialog(3);

		activity.cancelCurrentInfoRequest();

		activity.clearInfoLoadRunnable();

		activity.title = item.title;
		activity.album = "";
		activity.artist = "";
		activity.genre = "";
		activity.year = "";
		activity.path = item.path;

		activity.putTrackInfoPreferences();

		activity.infoLoaded = true;

		activity.showDialog(2);

	}

	private final Audioplayer_1597236270_b9d1217519 activity;

	private final AudioItem item;

} // TrackInfoRunnable
