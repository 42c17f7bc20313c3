/*
 * Bridges TrackLoader callbacks to the activity for one track. A successful load is handed on
 * together with the requested item.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_Activity$TrackLoadListener implements
		TrackLoader.TrackLoadListener {
	final Audioplayer_Activity			this$0;
	final AudioItem track;

	Audioplayer_Activity$TrackLoadListener(final Audioplayer_Activity this$0,
			final AudioItem track) {
		super();
		this.this$0 = this$0;
		this.track = track;
	}

	@Override
	public final void onLoaded(final LoadedTrack t) {
		// The item captured at construction is passed with the result, so the activity knows which
		// request finished.
		Audioplayer_Activity.access$3300(this$0, track, t);
	}

	/**
	 * Every other status returns without touching errorText, which keeps its previous value.
	 */
	@Override
	public final void onError(String msg, int status) {
		/* only these error codes keep their message */
		if (status == -3 ||
				status == -1) {
			this$0.errorText = msg;
		}
	}
}
