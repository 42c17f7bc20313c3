/*
 * Fills the activity's track-info fields for one AudioItem and shows the info dialog. Title and
 * description come from the item; artist, album and year come from trackinfo, or become empty
 * strings when it is null, so no values remain from an earlier track. Dialog 3 is removed and the
 * request cancelled before dialog 2 is shown.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233885_07dbf0990c$17 implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1597233885_07dbf0990c activity;

    Audioplayer_1597233885_07dbf0990c$17(Audioplayer_1597233885_07dbf0990c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
