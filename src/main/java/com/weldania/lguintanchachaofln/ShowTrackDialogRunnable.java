/*
 * Shows track details built only from an AudioItem. It removes dialog 3, fills the owner's info
 * fields with the item's title and description and blanks the rest, then marks the info as loaded
 * and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class ShowTrackDialogRunnable implements Runnable {

	private final AudioItem item;
	private final Audioplayer_1597235035_b0c991c388 owner;

	ShowTrackDialogRunnable(Audioplayer_1597235035_b0c991c388 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1597235035_b0c991c388.access$5300(owner);
		// Artist, album, details and comment are cleared so that values from an earlier track do
		// not show.
		owner.infoTitle = this.item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoDetails = "";
		owner.infoComment = "";
		owner.infoDescription = this.item.description;
		Audioplayer_1597235035_b0c991c388.access$5100(owner);
		owner.trackInfoLoaded = true;
		Audioplayer_1597235035_b0c991c388.access$5500(owner);
		owner.showDialog(2);
	}
}
