/*
 * Runnable that does what the null-info path of the track-info callback does: it closes dialog 3,
 * stops info loading, and sets the title and URL from the item while blanking artist, album, genre
 * and comment. It then refreshes the display and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597236332_dc39528e8e$18 implements Runnable {

	final Audioplayer_1597236332_dc39528e8e this$0;
	final AudioItem audioItem;

	Audioplayer_1597236332_dc39528e8e$18(Audioplayer_1597236332_dc39528e8e activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1597236332_dc39528e8e.stopTrackInfoLoading(this$0);
		this$0.trackTitle = audioItem.title;
		// The chained assignment blanks artist, then album, then genre with the same empty string.
		this$0.trackGenre = this$0.trackAlbum = this$0.trackArtist = "";
		this$0.trackComment = "";
		this$0.trackUrl = audioItem.url;
		Audioplayer_1597236332_dc39528e8e.updateTrackInfo(this$0);
		this$0.showTrackInfo = true;
		Audioplayer_1597236332_dc39528e8e.updateControls(this$0);
		this$0.showDialog(2);
	}
}
