/*
 * Fills the player's info fields for one AudioItem from the TrackInfo it receives, using empty
 * artist, album and genre when info is null, then replaces dialog 3 with dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audioplayer_1601282505_68998f530f player;

	final AudioItem item;

	TrackInfoCallback(Audioplayer_1601282505_68998f530f owner, AudioItem audioItem)
	{
		player = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		Audioplayer_1601282505_68998f530f.access$5300(player);
		player.infoTitle = item.title;
		if (info != null)
		{
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoGenre = info.genre;
		}
		else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		// Cleared in both cases; title and description always come from the item.
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1601282505_68998f530f.access$5100(player);
		player.showTrackInfo = true;
		Audioplayer_1601282505_68998f530f.access$5500(player);
		player.showDialog(2);
	}
}
