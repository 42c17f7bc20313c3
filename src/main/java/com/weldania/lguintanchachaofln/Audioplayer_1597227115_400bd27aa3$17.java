/*
 * InfoCallback that removes dialog 3 and fills the player's trackInfo fields from the item's title
 * and URL, plus the artist, album and genre of the returned info. It then sets trackInfoRequested
 * and shows dialog 2. A null info leaves artist, album and genre empty, and the comment is always
 * empty.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597227115_400bd27aa3$17 implements InfoCallback {
    final Audioplayer_1597227115_400bd27aa3 outer;
    final AudioItem item;

    @Override
    public final void onInfo (TrackInfo info) {
        outer.removeDialog (3);
        Audioplayer_1597227115_400bd27aa3.access$5300 (outer);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoGenre = info.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoUrl = item.url;
        Audioplayer_1597227115_400bd27aa3.access$5100 (outer);
        outer.trackInfoRequested = true;
        Audioplayer_1597227115_400bd27aa3.access$5500 (outer);
        outer.showDialog (2);
    }
    
    Audioplayer_1597227115_400bd27aa3$17(Audioplayer_1597227115_400bd27aa3 player, AudioItem item) {

	    outer = player;
	    this.item = item;
    }
}
