/*
 * Callback for one track load: a successful load hands the captured AudioItem and the loaded track
 * to the player through access$3300.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233663_cd6a333046$16 implements TrackLoader.LoadListener {
	
	final Audioplayer_1597233663_cd6a333046 this$0;
	
	final AudioItem val$a;
	
	@Override
	public final void onLoaded(LoadedTrack loadedtrack) {
		Audioplayer_1597233663_cd6a333046.access$3300(this$0, val$a, loadedtrack);
	}
	
	@Override
	public final void onError(String s, int i) {
		// only these error codes keep the message
		if (i == -3 || i == -1) {
			this$0.errorMessage = s;
		}
	}
	
	Audioplayer_1597233663_cd6a333046$16(Audioplayer_1597233663_cd6a333046 mymediaplayer1, AudioItem audioitem) {
		super();
		this$0 = mymediaplayer1;
		val$a = audioitem;
	}
}
