/*
 * Runnable that closes the player's dialog 3, clears its track info, sets the item's title and
 * path with blank artist, album, genre and subtitle, then refreshes the display and shows dialog
 * 2.
 */
package com.weldania.lguintanchachaofln;

final class DialogRefreshTask implements Runnable
{
	final Audioplayer_1597233501_5ca4120203 player;
	final AudioItem item;
	
	DialogRefreshTask(Audioplayer_1597233501_5ca4120203 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run()
	{
		player.removeDialog(3);
		player.resetTrackInfo();

		player.trackTitle = item.title;
		player.artist = "";
		player.album = "";
		player.genre = "";
		player.subtitle = "";
		player.trackPath = item.path;

		player.updateTrackDisplay();
		player.infoReady = true;
		player.refreshPanels();
		player.showDialog(2);
	}
}
