/*
 * Takes loaded track info for one item and shows it in the player: it closes dialog 3, clears and
 * refills the player's info fields, stores them, marks the info as shown, refreshes the views and
 * opens dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoListener16
implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1597237185_88bb9c950d player;

    TrackInfoListener16(Audioplayer_1597237185_88bb9c950d audioplayer_1597237185_88bb9c950d, AudioItem audioItem) {
        this.player = audioplayer_1597237185_88bb9c950d;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1597237185_88bb9c950d.resetTrackInfo(this.player);
        this.player.infoItemTitle = this.item.title;
        // A null result still opens the dialog, with an empty title, artist and album but with the
        // item's own title and description.
        if (trackInfo != null) {
            this.player.infoTitle = trackInfo.title;
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
        } else {
            this.player.infoTitle = "";
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
        }
        this.player.infoComment = "";
        this.player.infoItemDescription = this.item.description;
        Audioplayer_1597237185_88bb9c950d.storeTrackInfo(this.player);
        this.player.trackInfoShown = true;
        Audioplayer_1597237185_88bb9c950d.refreshTrackInfoViews(this.player);
        this.player.showDialog(2);
    }
}
