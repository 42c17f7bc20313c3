/*
 * Fills the player's track-info fields when a TrackInfo lookup returns, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the captured AudioItem, and a null
 * TrackInfo blanks artist, album and genre.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233663_cd6a333046$17 implements TrackInfoListener {
	
	final Audioplayer_1597233663_cd6a333046 this$0;
	
	final AudioItem val$a;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1597233663_cd6a333046.access$5300(this$0);
		this$0.infoTitle = val$a.title;
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		}
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// Nothing in the passed data supplies a comment, so this field is always emptied.
		this$0.infoComment = "";
		this$0.infoDescription = val$a.description;
		Audioplayer_1597233663_cd6a333046.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1597233663_cd6a333046.access$5500(this$0);
		this$0.showDialog(2);
	}
	
	Audioplayer_1597233663_cd6a333046$17(Audioplayer_1597233663_cd6a333046 mymediaplayer1, AudioItem audioitem) {
		super();
		this$0 = mymediaplayer1;
		val$a = audioitem;
	}
}
