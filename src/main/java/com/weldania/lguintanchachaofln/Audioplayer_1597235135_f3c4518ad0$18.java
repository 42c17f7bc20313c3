/*
 * Runnable that opens the same info dialog as the track-info callback, but fills only the item's
 * title and URL and leaves artist, album, genre and comment empty.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597235135_f3c4518ad0$18 implements Runnable {
    final Audioplayer_1597235135_f3c4518ad0 m;
    final AudioItem item;

    Audioplayer_1597235135_f3c4518ad0$18(Audioplayer_1597235135_f3c4518ad0 m, AudioItem item) {
        this.m = m;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        m.removeDialog(3);

        m.resetTrackInfo();
        m.infoTitle = item.title;
        m.infoArtist = "";
        m.infoAlbum = "";
        m.infoGenre = "";
        m.infoComment = "";
        m.infoUrl = item.url;
        m.updateTrackInfo();
        m.infoReady = true;
        m.prepareInfoDialog();
        m.showDialog(2);
    }
}
