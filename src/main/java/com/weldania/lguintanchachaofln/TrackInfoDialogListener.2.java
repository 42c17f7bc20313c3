/*
 * Receives track info for one item and copies it into the owner's info fields, then replaces
 * dialog 3 with dialog 2. The title and path always come from the item, and the comment is always
 * blank. The calls run in a fixed order: removeDialog, access$5300, the fields, access$5100, the
 * flag, access$5500 and showDialog.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoDialogListener implements TrackInfoListener {
    final AudioItem audioItem;
    final Audioplayer_1597233558_8277fb4e8b owner;

    TrackInfoDialogListener(final Audioplayer_1597233558_8277fb4e8b audioplayer, final AudioItem item) {
        this.owner = audioplayer;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1597233558_8277fb4e8b.access$5300(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        // A null result gives blank artist, album and year, the same as EmptyTrackInfoRunnable.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.audioItem.path;
        Audioplayer_1597233558_8277fb4e8b.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer_1597233558_8277fb4e8b.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
