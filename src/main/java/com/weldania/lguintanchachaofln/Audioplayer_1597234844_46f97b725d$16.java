/*
 * Load listener bound to a player and an item. Track info is passed with both to the player's
 * access$3300. A load error with code -1 or -3 stores its message in the player's
 * trackErrorMessage, and any other code is ignored.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597234844_46f97b725d$16 implements TrackLoader.LoadListener {
	final /* synthetic */ Audioplayer_1597234844_46f97b725d this$0;
	final /* synthetic */ AudioItem item;
	Audioplayer_1597234844_46f97b725d$16(Audioplayer_1597234844_46f97b725d player, AudioItem item) {
		this.this$0 = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(LoadedTrack track) {
		Audioplayer_1597234844_46f97b725d.access$3300(this.this$0, this.item, track);
	}

	@Override
	public final void onLoadError(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			this.this$0.trackErrorMessage = message;
			break;
		}
	}
}
