/*
 * Runnable that removes dialog 3 and fills the player's trackInfo fields with only the item's
 * title and URL, leaving artist, album, genre and comment empty. It then sets trackInfoRequested
 * and shows dialog 2, the same steps the InfoCallback takes for a null info.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597227115_400bd27aa3$18 implements Runnable {
    final Audioplayer_1597227115_400bd27aa3 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1597227115_400bd27aa3.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoUrl = item.url;
        Audioplayer_1597227115_400bd27aa3.access$5100(outer);
        outer.trackInfoRequested = true;
        Audioplayer_1597227115_400bd27aa3.access$5500(outer);
        outer.showDialog(2);
    }

    Audioplayer_1597227115_400bd27aa3$18(Audioplayer_1597227115_400bd27aa3 player, AudioItem item1)
    {
        outer = player;
        item = item1;
    }
}
