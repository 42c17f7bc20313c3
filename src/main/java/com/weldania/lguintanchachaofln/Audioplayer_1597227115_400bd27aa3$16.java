/*
 * Fetch callback that holds a player and an AudioItem. A loaded track's info is passed with both
 * to access$3300 on the player. An error stores its message in trackErrorMessage only for codes -3
 * and -1; other codes are ignored.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597227115_400bd27aa3$16 implements TrackInfoLoader.FetchCallback {
    final Audioplayer_1597227115_400bd27aa3 outer;
    final AudioItem item;

    @Override
    public final void onTrackLoaded (FetchedTrackInfo trackInfo) {
        Audioplayer_1597227115_400bd27aa3.access$3300 (outer, item, trackInfo);
    }
    
    @Override
    public final void onError (String message, int code) {
        if (code == -3 || code == -1) {
            outer.trackErrorMessage = message;
        }
    }
    
    Audioplayer_1597227115_400bd27aa3$16(Audioplayer_1597227115_400bd27aa3 player, AudioItem item) {

	    outer = player;
	    this.item = item;
    }
}
