/*
 * Listener that receives a track's info and copies it into the activity's detail fields, with the
 * title and path taken from the track itself. It then flags the info as shown and swaps dialog 3
 * for dialog 2, in the same order as the Runnable that shows the bare title and path.
 */
package com.weldania.lguintanchachaofln;

final
class Audioplayer_Activity$TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_Activity this$0;
	final AudioItem track;

	Audioplayer_Activity$TrackInfoCallback(final Audioplayer_Activity this$0,
																								final AudioItem track) {
		super();

		this.this$0 = this$0;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this$0.removeDialog(3);
		Audioplayer_Activity.access$5300(this$0);

		this$0.title = track.title;

		// A null result still opens the dialog, with empty tag fields instead of a crash or a
		// stale value.
		if (info != null) {
			this$0.artist = info.artist;
			this$0.album = info.album;
			this$0.genre = info.genre;
		}
		else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}

		this$0.comment = "";
		this$0.path = track.path;

		Audioplayer_Activity.access$5100(this$0);
		this$0.infoShown = true;
		Audioplayer_Activity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
