/*
 * Follows the same steps as the info callback's null-result case. It closes dialog 3, fills title
 * and description from the item with the other details blank, and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597232270_cd472480a8$18 implements Runnable {
	
	final AudioItem item;
	final Audioplayer_1597232270_cd472480a8 this$0;

	Audioplayer_1597232270_cd472480a8$18(Audioplayer_1597232270_cd472480a8 activity, final AudioItem item) {
		super();
		this.this$0 = activity;
		this.item = item;
	}

	@Override
    public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1597232270_cd472480a8.access$5300(this.this$0);
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.item.description;
		Audioplayer_1597232270_cd472480a8.access$5100(this.this$0);
		// The ready flag is set before dialog 2 opens.
		this.this$0.trackInfoReady = true;
		Audioplayer_1597232270_cd472480a8.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
