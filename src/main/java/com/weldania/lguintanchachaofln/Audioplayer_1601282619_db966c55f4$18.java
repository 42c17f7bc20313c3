/*
 * Fills the track fields from the item alone, with artist, album and year left empty, then
 * refreshes the views and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1601282619_db966c55f4$18 implements Runnable {
	final Audioplayer_1601282619_db966c55f4 outer;
	final AudioItem item;
	
	Audioplayer_1601282619_db966c55f4$18(
			Audioplayer_1601282619_db966c55f4 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1601282619_db966c55f4.resetTrackInfo(outer);
		// The lookup is stopped before the fields are filled, so a late lookup result cannot write
		// over them.
		Audioplayer_1601282619_db966c55f4.stopTrackInfoLookup(outer);
		
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		
		Audioplayer_1601282619_db966c55f4.updateTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
