/*
 * Fills the owner's info fields for an item that has no metadata, keeping only the title and path
 * and blanking artist, album, year and comment. It then replaces dialog 3 with dialog 2, in the
 * same order of calls as TrackInfoDialogListener.
 */
package com.weldania.lguintanchachaofln;

/**
 * Shows the info dialog with only title and path. As in TrackInfoDialogListener, access$5500 runs
 * after the fields are set.
 */
final class EmptyTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1597233558_8277fb4e8b owner;

    EmptyTrackInfoRunnable(final Audioplayer_1597233558_8277fb4e8b audioplayer, final AudioItem item) {
        this.owner = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1597233558_8277fb4e8b.access$5300(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.audioItem.path;
        Audioplayer_1597233558_8277fb4e8b.access$5100(this.owner);
        // The flag is set before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        Audioplayer_1597233558_8277fb4e8b.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
