/*
 * Listener tied to one activity and audio item. A loaded track goes to the activity with the item;
 * an error stores its message only for codes -3 and -1.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597236332_dc39528e8e$16 implements TrackLoader.LoadListener {

	final Audioplayer_1597236332_dc39528e8e this$0;
	final AudioItem audioItem;

	Audioplayer_1597236332_dc39528e8e$16(Audioplayer_1597236332_dc39528e8e activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(LoadedTrack track) {
		this$0.onTrackLoaded(audioItem, track);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep their message
		if (code == -3 || code == -1) {
			// For any other code, the activity's loadError keeps its previous value.
			this$0.loadError = message;
		}
	}
}
