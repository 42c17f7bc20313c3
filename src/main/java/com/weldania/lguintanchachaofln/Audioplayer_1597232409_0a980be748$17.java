/*
 * Receives track info for one item and fills the outer object's info fields from it. It removes
 * dialog id 3 and shows dialog id 2 once the fields are set. The title and description come from
 * the item, while the artist, album and genre come from trackInfo.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597232409_0a980be748$17 implements TrackInfoListener {
    final Audioplayer_1597232409_0a980be748 outer;
    final AudioItem val$item;

    Audioplayer_1597232409_0a980be748$17(Audioplayer_1597232409_0a980be748 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1597232409_0a980be748.access$5300(this.outer);
        this.outer.infoTitle = this.val$item.title;
        // A null trackInfo still produces the dialog, with artist, album and genre empty instead
        // of left from an earlier track.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.val$item.description;
        Audioplayer_1597232409_0a980be748.access$5100(this.outer);
        // trackInfoReady is set only after every info field is filled, and before access$5500 and
        // showDialog run.
        this.outer.trackInfoReady = true;
        Audioplayer_1597232409_0a980be748.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
