/*
 * Runnable that closes dialog 3 and the progress display on the owner activity, sets its track
 * fields from the item's title and path, refreshes it and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class ReloadTrackInfoTask implements Runnable {
    final AudioplayerActivity     owner;
    final AudioItem     item;

    ReloadTrackInfoTask(AudioplayerActivity activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.trackTitle = item.title;
        // Artist, album, genre and comment are blanked so values left from an earlier track are
        // not shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateTrackInfo();
        owner.trackInfoVisible = true;
        owner.refreshControls();
        owner.showDialog(2);
    }
}
