/*
 * When track details arrive, replaces dialog 3 with dialog 2, showing the item's title and URL
 * plus the artist, album and year. It also cancels the pending track-info timeout and resets the
 * screen timeout.
 */
package com.weldania.lguintanchachaofln;

/**
 *
 * Show track info as a dialog via callback
 *
 */
final class ShowTrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1601282455_77b60abf55 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Audioplayer_1601282455_77b60abf55 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelShowTrackInfoTimeoutRunnable();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result still shows the dialog, with the artist, album and year left blank.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoUrl = item.url;
        owner.buildTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.resetScreenTimeout();
        owner.showDialog(2);
    }

}
