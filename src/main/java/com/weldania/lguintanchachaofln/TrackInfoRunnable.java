/*
 * Shows the info dialog for one item without any track metadata: after closing dialog 3, it fills
 * the player's fields with the item's title and description and empty strings elsewhere, stores
 * them and opens dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audioplayer_1597237185_88bb9c950d player;

    TrackInfoRunnable(Audioplayer_1597237185_88bb9c950d audioplayer_1597237185_88bb9c950d, AudioItem audioItem) {
        this.player = audioplayer_1597237185_88bb9c950d;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1597237185_88bb9c950d.resetTrackInfo(this.player);
        this.player.infoItemTitle = this.item.title;
        // The result is the same as TrackInfoListener16 produces for a null TrackInfo.
        this.player.infoTitle = "";
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoComment = "";
        this.player.infoItemDescription = this.item.description;
        Audioplayer_1597237185_88bb9c950d.storeTrackInfo(this.player);
        this.player.trackInfoShown = true;
        // As in TrackInfoListener16, the views are refreshed after the fields are filled.
        Audioplayer_1597237185_88bb9c950d.refreshTrackInfoViews(this.player);
        this.player.showDialog(2);
    }
}
