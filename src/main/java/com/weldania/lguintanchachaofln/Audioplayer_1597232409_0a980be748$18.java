package com.weldania.lguintanchachaofln;

final class Audioplayer_1597232409_0a980be748$18 implements Runnable {
    final Audioplayer_1597232409_0a980be748 outer;
    final AudioItem val$item;

    Audioplayer_1597232409_0a980be748$18(Audioplayer_1597232409_0a980be748 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the TrackInfoListener path, but artist, album and genre are always empty.
        // Here access$5500 runs after the fields are filled, as in that path.
        this.outer.removeDialog(3);
        Audioplayer_1597232409_0a980be748.access$5300(this.outer);
        this.outer.infoTitle = this.val$item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.val$item.description;
        Audioplayer_1597232409_0a980be748.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        Audioplayer_1597232409_0a980be748.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
