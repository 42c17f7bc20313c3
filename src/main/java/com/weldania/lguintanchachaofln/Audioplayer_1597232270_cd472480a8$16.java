/*
 * Receives the result of fetching the track for one audio item and hands it back to the activity
 * that created this callback.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597232270_cd472480a8$16 implements TrackFetcher.FetchCallback {

	final AudioItem item;
	final Audioplayer_1597232270_cd472480a8 this$0;

	Audioplayer_1597232270_cd472480a8$16(Audioplayer_1597232270_cd472480a8 activity, final AudioItem item) {
		super();
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onSuccess(final TrackInfo2 track) {
		Audioplayer_1597232270_cd472480a8.access$3300(this.this$0, this.item, track);
	}

	@Override
	public final void onError(final String trackname, final int errorCode) {
		// Only error codes -3 and -1 record the track name in failedTrackName; any other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) this.this$0.failedTrackName = trackname;
	}
}
