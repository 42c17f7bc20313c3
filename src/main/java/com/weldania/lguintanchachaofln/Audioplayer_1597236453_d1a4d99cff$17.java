/*
 * When track info arrives, closes dialog 3, fills the owner's detail fields from the item and the
 * info, marks the details as shown and opens dialog 2.
 */
package com.weldania.lguintanchachaofln;

// Shows the track details dialog once the track info is available
final class Audioplayer_1597236453_d1a4d99cff$17 implements TrackInfoListener {
	final Audioplayer_1597236453_d1a4d99cff owner;
	final AudioItem item;

	Audioplayer_1597236453_d1a4d99cff$17(Audioplayer_1597236453_d1a4d99cff owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1597236453_d1a4d99cff.access$5300(owner);
		owner.detailTitle = item.title;
		if (trackInfo != null) {
			owner.detailArtist = trackInfo.artist;
			owner.detailAlbum = trackInfo.album;
			owner.detailGenre = trackInfo.genre;
		}
		else {
			// With null info, artist, album and genre become empty strings, so no values remain
			// from an earlier track.
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailGenre = "";
		}
		owner.detailComment = "";
		owner.detailLocation = item.location;
		Audioplayer_1597236453_d1a4d99cff.access$5100(owner);
		owner.trackDetailsShown = true;
		Audioplayer_1597236453_d1a4d99cff.access$5500(owner);
		owner.showDialog(2);
	}
}
