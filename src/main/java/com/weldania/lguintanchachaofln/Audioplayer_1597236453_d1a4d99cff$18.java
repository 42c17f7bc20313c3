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
		// Same result as $17 with no track info. As in $17, access$5500 runs after
		// trackDetailsShown is set.
		owner.removeDialog(3);
		Audioplayer_1597236453_d1a4d99cff.access$5300(owner);
		owner.detailTitle = item.title;
		// Cleared so no values from an earlier track remain.
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailGenre = "";
		owner.detailComment = "";
		owner.detailLocation = item.location;
		Audioplayer_1597236453_d1a4d99cff.access$5100(owner);
		owner.trackDetailsShown = true;
		Audioplayer_1597236453_d1a4d99cff.access$5500(owner);
		owner.showDialog(2);
	}
}
