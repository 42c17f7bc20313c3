/*
 * Fills the activity's track fields when track details arrive: the title and description come from
 * the item, and the artist, album and year come from the info, or are empty when it is null. Then
 * it refreshes the views, stops the lookup and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1601282619_db966c55f4$17 implements TrackInfoListener {
	final Audioplayer_1601282619_db966c55f4 outer;
	final AudioItem item;
	
	Audioplayer_1601282619_db966c55f4$17(
			Audioplayer_1601282619_db966c55f4 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		
		// The fields are reset before they are filled, so no value from the previous track is
		// left.
		Audioplayer_1601282619_db966c55f4.resetTrackInfo(outer);
		
		outer.trackTitle = item.title;
		
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		
		outer.trackComment = "";
		outer.trackDescription = item.description;
		
		Audioplayer_1601282619_db966c55f4.updateTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		
		Audioplayer_1601282619_db966c55f4.stopTrackInfoLookup(outer);
		
		outer.showDialog(2);
	}
}
