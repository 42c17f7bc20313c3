/*
 * Fills the owner's track info fields from the AudioItem alone, blanking artist, album, genre and
 * comment, then marks the info as ready and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class ShowInfoRunnable implements Runnable {
	final Audioplayer_1597237245_69d6013cd8 owner;
	final AudioItem item;
	
	ShowInfoRunnable(Audioplayer_1597237245_69d6013cd8 thiz, AudioItem item) {
		this.owner = thiz;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 waits for the track info, dialog 2 shows it.
		owner.removeDialog(3);
		Audioplayer_1597237245_69d6013cd8.access$5300(owner);
		owner.infoTitle = item.title;
		// No TrackInfo is available here, so these fields get empty strings.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1597237245_69d6013cd8.access$5100(owner);
		// Set after every field is filled and before dialog 2 is shown.
		owner.trackInfoReady = true;
		Audioplayer_1597237245_69d6013cd8.access$5500(owner);
		owner.showDialog(2);
	}
}
