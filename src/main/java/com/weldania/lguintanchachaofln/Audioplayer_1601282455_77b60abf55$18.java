/*
 * Shows dialog 2 with only the item's title and URL, after removing dialog 3 and cancelling the
 * track-info timeout. Unlike ShowTrackInfoCallback, it uses no fetched details, so the artist,
 * album, year and comment are all blank.
 */
package com.weldania.lguintanchachaofln;

/**
 *
 * Show track info Dialog (on the UI thread)
 *
 */
final class ShowTrackDialogRunnable implements Runnable {

    final Audioplayer_1601282455_77b60abf55 owner;
    final AudioItem item;

    ShowTrackDialogRunnable(Audioplayer_1601282455_77b60abf55 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelShowTrackInfoTimeoutRunnable();
        owner.resetScreenTimeout();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoUrl = item.url;
        owner.buildTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
