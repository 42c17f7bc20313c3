/*
 * Receives track info for one AudioItem, removes dialog 3, fills the owner's info fields from the
 * item and from the received info, marks the info as loaded and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoCallback implements TrackInfoListener {

	private final AudioItem item;
	private final Audioplayer_1597235035_b0c991c388 owner;

	TrackInfoCallback(Audioplayer_1597235035_b0c991c388 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void a(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1597235035_b0c991c388.access$5300(owner);
		owner.infoTitle = this.item.title;
		// A null result leaves artist, album and details empty, giving the same dialog as
		// ShowTrackDialogRunnable.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoDetails = trackInfo.details;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoDetails = "";
		}
		// Comment is always cleared, whether or not info was received.
		owner.infoComment = "";
		owner.infoDescription = this.item.description;
		Audioplayer_1597235035_b0c991c388.access$5100(owner);
		owner.trackInfoLoaded = true;
		Audioplayer_1597235035_b0c991c388.access$5500(owner);
		owner.showDialog(2);
	}
	
}
