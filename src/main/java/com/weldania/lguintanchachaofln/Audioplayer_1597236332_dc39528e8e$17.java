/*
 * Callback for track info on one audio item. It closes dialog 3 and stops info loading, then fills
 * the activity's track fields from the info, or blanks them when info is null. After refreshing
 * the info and controls, it shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597236332_dc39528e8e$17 implements TrackInfoListener {

	final Audioplayer_1597236332_dc39528e8e this$0;
	final AudioItem audioItem;

	Audioplayer_1597236332_dc39528e8e$17(Audioplayer_1597236332_dc39528e8e activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Audioplayer_1597236332_dc39528e8e.stopTrackInfoLoading(this$0);
		this$0.trackTitle = audioItem.title;
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackGenre = info.genre;
		} else {
			Audioplayer_1597236332_dc39528e8e activity = this$0;
			// The chained assignment sets trackGenre to "", and s, the same value, then blanks the
			// album and artist.
			String s = activity.trackGenre = "";
			activity.trackAlbum = s;
			activity.trackArtist = s;
		}
		this$0.trackComment = "";
		this$0.trackUrl = audioItem.url;
		Audioplayer_1597236332_dc39528e8e.updateTrackInfo(this$0);
		this$0.showTrackInfo = true;
		Audioplayer_1597236332_dc39528e8e.updateControls(this$0);
		this$0.showDialog(2);
	}
}
