/*
 * Clears the player's track info before copying in the item's title and path, so no old values
 * remain. Dialog 3 is closed first, and dialog 2 is shown only after infoReady is set and the
 * panels are refreshed.
 */
package com.weldania.lguintanchachaofln;

// callback that fills in the track info and shows the
// track info dialog
final class TrackInfoCallback implements TrackInfoListener
{
	final Audioplayer_1597233501_5ca4120203 player;
	final AudioItem item;
	
	TrackInfoCallback(Audioplayer_1597233501_5ca4120203 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		player.resetTrackInfo();
		player.trackTitle = item.title;
		// A null info still leads to the dialog, with artist, album and genre blank.
		if (info != null)
		{
			player.artist = info.artist;
			player.album = info.album;
			player.genre = info.genre;
		}
		else
		{
			player.artist = "";
			player.album = "";
			player.genre = "";
		}
		
		player.subtitle = "";
		player.trackPath = item.path;
		
		player.updateTrackDisplay();
		player.infoReady = true;
		player.refreshPanels();
		player.showDialog(2);
	}
}
