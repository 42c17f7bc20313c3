/*
 * Handles a track-info result by copying title and location from the audio item and artist, album
 * and genre from the result into the activity. It then clears loading, marks track info as
 * showing, refreshes the activity and swaps one dialog for another.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity outer;
    final AudioItem audioItem;

    TrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    final public void onInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.removeLoading();
        outer.infoTitle = audioItem.title;
        // A null result gives empty strings, not nulls, for artist, album and genre.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = audioItem.location;
        outer.addTrackLoading();
        outer.showingTrackInfo = true;
        outer.refreshState();
        outer.showDialog(2);
    }
}
