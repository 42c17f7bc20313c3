/*
 * Track-info listener bound to one AudioItem. It removes dialog 3, refills the outer fields
 * between the access$5300 and access$5100 calls, sets infoReady, then calls access$5500 and shows
 * dialog 2.
 */
package com.weldania.lguintanchachaofln;

// Fills in the track details and shows the details dialog
final class Audioplayer_1597236620_5ac0743574$17 implements TrackInfoListener {
    final Audioplayer_1597236620_5ac0743574 outer;final AudioItem item;
    Audioplayer_1597236620_5ac0743574$17(final Audioplayer_1597236620_5ac0743574 activity, final AudioItem audioItem) {
        outer = activity;item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        // Load the info into the dialog
        Audioplayer_1597236620_5ac0743574.access$5300(outer);
        outer.title = item.title;
        // The title and path always come from the item. Artist, album and genre come from
        // trackInfo, or are empty when it is null, and the comment is cleared either way.
        if (trackInfo != null) {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;
        }
        else {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.comment = "";
        outer.filePath = item.filePath;
        Audioplayer_1597236620_5ac0743574.access$5100(outer);
        outer.infoReady = true;
        Audioplayer_1597236620_5ac0743574.access$5500(outer);
        outer.showDialog(2);
    }
}
