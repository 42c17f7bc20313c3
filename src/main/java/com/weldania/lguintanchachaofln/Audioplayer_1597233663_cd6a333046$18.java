package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233663_cd6a333046$18 implements Runnable {
	
	final Audioplayer_1597233663_cd6a333046 this$0;
	
	final AudioItem val$a;
	
	@Override
	public final void run() {
		// Fills the same fields as the null-trackinfo branch in $17, and as there access$5500 runs
		// after the fields are filled and showingTrackInfo is set.
		this$0.removeDialog(3);
		Audioplayer_1597233663_cd6a333046.access$5300(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$a.description;
		Audioplayer_1597233663_cd6a333046.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1597233663_cd6a333046.access$5500(this$0);
		this$0.showDialog(2);
	}
	
	Audioplayer_1597233663_cd6a333046$18(Audioplayer_1597233663_cd6a333046 mymediaplayer1, AudioItem audioitem) {
		super();
		this$0 = mymediaplayer1;
		val$a = audioitem;
	}
}
