/*
 * Handles the info result for one AudioItem by cancelling the pending request, filling the
 * player's track fields, persisting them, marking info loaded, clearing the info runnable and
 * showing dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoResultListener implements TrackInfoListener {

	TrackInfoResultListener(Audioplayer_1597236270_b9d1217519 player, AudioItem ai) {
		activity = player;
		item = ai;
	}

	@Override
	public final void onInfo(TrackInfo info) {

		// Remove progress dialog
		activity.removeDialog(3);

		activity.cancelCurrentInfoRequest();

		activity.title = item.title;

		// A null info leaves album, artist and genre as empty strings instead of null.
		if (info != null) {
			activity.album = info.album;
			activity.artist = info.artist;
			activity.genre = info.genre;
		} else {

			activity.album = "";
			activity.artist = "";
			activity.genre = "";
		}

		// Never know year
		activity.year = "";

		activity.path = item.path;

		activity.putTrackInfoPreferences();

		activity.infoLoaded = true;

		activity.clearInfoLoadRunnable();

		activity.showDialog(2);
	}

	private final Audioplayer_1597236270_b9d1217519 activity;

	private final AudioItem item;

} // TrackInfoResultListener
