/*
 * Receives track info and updates the owner activity's track fields, closing dialog 3 and the
 * progress display first and showing dialog 2 after the views are refreshed.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoReceiver implements TrackInfoListener {
    final AudioplayerActivity     owner;
    final AudioItem     item;

    TrackInfoReceiver(AudioplayerActivity activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.trackTitle = item.title;
        // When no info arrives, artist, album and genre are set to empty strings instead of null;
        // the comment is empty in both cases.
        if(trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.updateTrackInfo();
        owner.trackInfoVisible = true;
        owner.refreshControls();
        owner.showDialog(2);
    }
}
