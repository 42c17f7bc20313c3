/*
 * Fills the enclosing activity's info fields for one item when its track info arrives, then
 * removes dialog 3 and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233719_9f8f90e516$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1597233719_9f8f90e516 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1597233719_9f8f90e516$17(Audioplayer_1597233719_9f8f90e516 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1597233719_9f8f90e516.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null trackInfo leaves artist, album and genre as empty strings rather than null, while
        // title and description always come from the item.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // Notes are cleared on every call, so no earlier track's notes remain.
        this.this$0.infoNotes = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1597233719_9f8f90e516.access$5100(this.this$0);
        this.this$0.trackInfoDialogShown = true;
        Audioplayer_1597233719_9f8f90e516.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
