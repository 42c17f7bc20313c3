/*
 * Fills the player's info fields when track info arrives: title and description come from the
 * AudioItem, artist, album and genre from the TrackInfo, and the comment is cleared.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1597234204_6f9c7c49b3 player;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1597234204_6f9c7c49b3 player,
    	    AudioItem item) {
	this.player = player;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
	player.removeDialog(3);
	player.clearPendingRequest();
	player.infoTitle = item.title;
	// A null info still leads to the dialog, with those three fields left empty rather than
	// reporting a failure.
	if (info != null) {
	    player.infoArtist = info.artist;
	    player.infoAlbum = info.album;
	    player.infoGenre = info.genre;
	} else {
	    player.infoArtist = "";
	    player.infoAlbum = "";
	    player.infoGenre = "";
	}
	player.infoComment = "";
	player.infoDescription = item.description;
	player.prepareTrackInfoString();
	player.trackInfoReady = true;
	player.updateViews();
	player.showDialog(2);

    }

}
