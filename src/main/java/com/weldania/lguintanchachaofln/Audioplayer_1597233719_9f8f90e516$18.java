/*
 * Shows the same info dialog as the track-info listener but without track metadata: artist, album,
 * genre and notes are set empty, and only the item's title and description are filled in.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233719_9f8f90e516$18 implements Runnable {
    final /* synthetic */ Audioplayer_1597233719_9f8f90e516 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1597233719_9f8f90e516$18(Audioplayer_1597233719_9f8f90e516 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same order as the track-info listener: remove dialog 3, fill the fields, set
        // trackInfoDialogShown, then showDialog(2).
        this.this$0.removeDialog(3);
        Audioplayer_1597233719_9f8f90e516.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoNotes = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1597233719_9f8f90e516.access$5100(this.this$0);
        this.this$0.trackInfoDialogShown = true;
        Audioplayer_1597233719_9f8f90e516.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
