/*
 * Runnable that fills the activity's track-detail fields from a track's title and path only,
 * blanking artist, album, genre and comment. It then flags the info as shown and swaps dialog 3
 * for dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_Activity$ShowTrackInfo implements Runnable {
	final Audioplayer_Activity this$0;
	final AudioItem track;

	Audioplayer_Activity$ShowTrackInfo(final Audioplayer_Activity this$0,
			final AudioItem track) {
		super();

		this.this$0 = this$0;
		this.track = track;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_Activity.access$5300(this$0);

		this$0.title = track.title;
		// Blank strings overwrite any tags left from a previously shown track.
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.comment = "";
		this$0.path = track.path;
		Audioplayer_Activity.access$5100(this$0);
		this$0.infoShown = true;
		Audioplayer_Activity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
