/*
 * Shows the track-info dialog for one AudioItem with only its title and description, clearing
 * artist, album, year and comment, in the same order as the listener: remove dialog 3, cancel the
 * request, update views, show dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233885_07dbf0990c$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1597233885_07dbf0990c activity;

    Audioplayer_1597233885_07dbf0990c$18(Audioplayer_1597233885_07dbf0990c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
