/*
 * Runnable that takes the same steps as the track-info listener in $17 does for a null trackInfo.
 * It removes dialog 3, fills the title and path from the item, clears artist, album, genre and
 * comment, sets infoReady between the access$ calls, and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597236620_5ac0743574$18 implements Runnable {
    final Audioplayer_1597236620_5ac0743574 outer;final AudioItem item;
    Audioplayer_1597236620_5ac0743574$18(final Audioplayer_1597236620_5ac0743574 activity, final AudioItem audioItem) {
        outer = activity;item = audioItem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Load the info into the dialog
        Audioplayer_1597236620_5ac0743574.access$5300(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.comment = "";
        outer.filePath = item.filePath;
        Audioplayer_1597236620_5ac0743574.access$5100(outer);
        outer.infoReady = true;
        Audioplayer_1597236620_5ac0743574.access$5500(outer);
        outer.showDialog(2);
    }
}
