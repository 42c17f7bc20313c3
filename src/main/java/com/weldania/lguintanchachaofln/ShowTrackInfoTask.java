/*
 * Fills the player's info fields from the AudioItem alone: title and description kept, artist,
 * album, genre and comment blanked. It then marks the info ready, refreshes the views and swaps
 * dialog 3 for dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1597234204_6f9c7c49b3 player;
    final AudioItem item;
    ShowTrackInfoTask(Audioplayer_1597234204_6f9c7c49b3 player,
    	    AudioItem item) {
	this.player = player;
	this.item = item;
    }
    @Override
    public final void run() {
	player.removeDialog(3);
	player.clearPendingRequest();
	player.infoTitle = item.title;
	player.infoArtist = "";
	player.infoAlbum = "";
	player.infoGenre = "";
	player.infoComment = "";
	player.infoDescription = item.description;
	player.prepareTrackInfoString();
	player.trackInfoReady = true;
	player.updateViews();
	player.showDialog(2);
    }
}
