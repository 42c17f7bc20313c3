/*
 * Relays track-loader events to the activity: a loaded track goes to handleTrackLoaded with the
 * stored item, and status messages with code -3 or -1 become loadErrorMessage.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1601282619_db966c55f4$16 implements TrackLoader.LoadListener {
	final Audioplayer_1601282619_db966c55f4 outer;
	final AudioItem item;
	
	Audioplayer_1601282619_db966c55f4$16(
			Audioplayer_1601282619_db966c55f4 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track) {
		Audioplayer_1601282619_db966c55f4.handleTrackLoaded(outer, item, track);
	}

	@Override
	public final void onStatusMessage(String msg, int code) {
		
		// Messages with any other code are dropped.
		if (code == -3 || code == -1) {
			outer.loadErrorMessage = msg;
		}
	}
}
