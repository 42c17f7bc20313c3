/*
 * Callback that, once track info arrives for one AudioItem, closes dialog 3, fills the player's
 * info fields from the item and the info, and opens dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597235135_f3c4518ad0$17 implements TrackInfoListener {
    final Audioplayer_1597235135_f3c4518ad0 m;
    final AudioItem item;

    Audioplayer_1597235135_f3c4518ad0$17(Audioplayer_1597235135_f3c4518ad0 m, AudioItem item) {
        this.m = m;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        m.removeDialog(3);

        m.resetTrackInfo();
        m.infoTitle = item.title;
        // A null info still leads to the dialog, with artist, album and genre set to empty strings
        // while title and URL still come from the item.
        if (info != null) {
            m.infoArtist = info.artist;
            m.infoAlbum = info.album;
            m.infoGenre = info.genre;
        } else {
            m.infoArtist = "";
            m.infoAlbum = "";
            m.infoGenre = "";
        }
        m.infoComment = "";
        m.infoUrl = item.url;
        m.updateTrackInfo();
        // Every info field is set before infoReady turns true and the dialog is prepared and
        // shown.
        m.infoReady = true;
        m.prepareInfoDialog();
        m.showDialog(2);
    }
}
