/*
 * Runnable that shows item's details on player without any track info. It removes dialog 3, takes
 * the title and description from the item, blanks artist, album, year and comment, sets
 * showingDetails and shows dialog 2, using the same access helper calls and order as
 * TrackInfoCallback.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoShowTask implements Runnable {

	final AudioItem item;
	final Audioplayer_1597236678_4cb5be895a player;

	TrackInfoShowTask(Audioplayer_1597236678_4cb5be895a track, AudioItem audioItem) {
		player = track;
		item = audioItem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1597236678_4cb5be895a.access$5300(player);
		player.detailTitle = item.title;
		player.detailArtist = "";
		player.detailAlbum = "";
		player.detailYear = "";
		player.detailComment = "";
		player.detailDescription = item.description;
		Audioplayer_1597236678_4cb5be895a.access$5100(player);
		player.showingDetails = true;
		Audioplayer_1597236678_4cb5be895a.access$5500(player);
		player.showDialog(2);
	}
}
