/*
 * Runnable that takes the same steps as the metadata listener in the $17 class, but without
 * metadata. Artist, album, genre and comment are always empty, and only the item's title and
 * location are filled. Dialog 3 is removed before dialog 2 is shown.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597234844_46f97b725d$18 implements Runnable {
	final /* synthetic */ Audioplayer_1597234844_46f97b725d this$0;
	final /* synthetic */ AudioItem item;
	Audioplayer_1597234844_46f97b725d$18(Audioplayer_1597234844_46f97b725d player, AudioItem item) {
		this.this$0 = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1597234844_46f97b725d.access$5300(this.this$0);
		this.this$0.infoTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.item.location;
		Audioplayer_1597234844_46f97b725d.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		Audioplayer_1597234844_46f97b725d.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
