/*
 * Fills the owner's track info fields from the item alone, with artist, album, genre and comment
 * left empty. It marks the info ready, removes dialog 3 and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Audioplayer_1597236398_037f1de628 owner;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Audioplayer_1597236398_037f1de628 owner,
							     AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1597236398_037f1de628.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// Uses empty strings rather than null, as TrackInfoCallback does when no info arrives.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description; 
		
		Audioplayer_1597236398_037f1de628.access$5100(owner);
		
		owner.trackInfoReady = true;
		Audioplayer_1597236398_037f1de628.access$5500(owner);
		owner.showDialog(2);
	}
}
