/*
 * Fills the player's info fields from one AudioItem alone, leaving artist, album, genre and
 * comment empty, then replaces dialog 3 with dialog 2, taking the same path TrackInfoCallback
 * takes when info is null.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoRunnable implements Runnable
{
	final Audioplayer_1601282505_68998f530f player;

	final AudioItem item;

	TrackInfoRunnable(Audioplayer_1601282505_68998f530f owner, AudioItem audioItem)
	{
		player = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1601282505_68998f530f.access$5300(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1601282505_68998f530f.access$5100(player);
		player.showTrackInfo = true;
		Audioplayer_1601282505_68998f530f.access$5500(player);
		player.showDialog(2);
	}
}
