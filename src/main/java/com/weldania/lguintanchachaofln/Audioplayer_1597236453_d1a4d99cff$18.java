package com.weldania.lguintanchachaofln;

// Shows the track details dialog without track info
final class Audioplayer_1597236453_d1a4d99cff$18 implements Runnable {
	final Audioplayer_1597236453_d1a4d99cff owner;
	final AudioItem item;

	Audioplayer_1597236453_d1a4d99cff$18(Audioplayer_1597236453_d1a4d99cff owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}

	@Override
	public final void run() {
		// Same result as $17 with no track info. Here access$5500 runs before the fields are set,
		// while $17 calls it after trackDetailsShown.
		owner.removeDialog(3);
		Audioplayer_1597236453_d1a4d99cff.access$5300(owner);
		Audioplayer_1597236453_d1a4d99cff.access$5500(owner);
		owner.detailTitle = item.title;
		// Cleared so no values from an earlier track remain.
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailGenre = "";
		owner.detailComment = "";
		owner.detailLocation = item.location;
		Audioplayer_1597236453_d1a4d99cff.access$5100(owner);
		owner.trackDetailsShown = true;
		owner.showDialog(2);
	}
}
