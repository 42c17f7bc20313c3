/*
 * Handles track info for one AudioItem: it removes dialog 3 on player, fills player's detail
 * fields from the item and the info between calls to access$5300, access$5100 and access$5500, and
 * then shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1597236678_4cb5be895a player;

	TrackInfoCallback(Audioplayer_1597236678_4cb5be895a track, AudioItem audioItem) {
		player = track;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		player.removeDialog(3);
		Audioplayer_1597236678_4cb5be895a.access$5300(player);
		player.detailTitle = item.title;

		// A null trackinfo sets artist, album and year to empty strings, so the details show only
		// the item's title and description.
		if (trackinfo != null) {
			player.detailArtist = trackinfo.artist;
			player.detailAlbum = trackinfo.album;
			player.detailYear = trackinfo.year;
		} else {
			player.detailArtist = "";
			player.detailAlbum = "";
			player.detailYear = "";
		}

		player.detailComment = "";
		player.detailDescription = item.description;
		Audioplayer_1597236678_4cb5be895a.access$5100(player);
		player.showingDetails = true;
		Audioplayer_1597236678_4cb5be895a.access$5500(player);
		player.showDialog(2);
	}
}
