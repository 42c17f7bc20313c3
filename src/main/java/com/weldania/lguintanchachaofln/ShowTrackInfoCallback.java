/*
 * Fills the owner's track info fields from the AudioItem and an optional TrackInfo, then marks the
 * info as ready and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class ShowTrackInfoCallback implements TrackInfoListener {
	private final Audioplayer_1597237245_69d6013cd8 owner;
	private final AudioItem item;
	
	ShowTrackInfoCallback(Audioplayer_1597237245_69d6013cd8 thiz, AudioItem item) {
		this.owner = thiz;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// Dialog 3 waits for the track info, dialog 2 shows it.
		owner.removeDialog(3);
		Audioplayer_1597237245_69d6013cd8.access$5300(owner);
		owner.infoTitle = item.title;
		// A null TrackInfo blanks artist, album and genre, as ShowInfoRunnable does.
		if (ti != null) {
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoGenre = ti.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// The comment is blank whether or not TrackInfo was given.
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1597237245_69d6013cd8.access$5100(owner);
		owner.trackInfoReady = true;
		Audioplayer_1597237245_69d6013cd8.access$5500(owner);
		owner.showDialog(2);
	}
}
