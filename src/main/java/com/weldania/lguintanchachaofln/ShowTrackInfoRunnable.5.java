/*
 * Fills the activity's track-info fields from an audio item, using only its title and location and
 * leaving artist, album, genre and comment empty. It then clears loading, marks track info as
 * showing, refreshes the activity and swaps one dialog for another.
 */
package com.weldania.lguintanchachaofln;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    final public void run() {
        outer.removeDialog(3);
        outer.removeLoading();
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = audioItem.location;
        outer.addTrackLoading();
        outer.showingTrackInfo = true;
        outer.refreshState();
        outer.showDialog(2);
    }
}
