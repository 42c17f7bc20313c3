/*
 * Receives tag data for one AudioItem. It removes dialog 3, cancels the owner's track-info task,
 * takes the title and path from the item, and takes artist, album and genre from the TrackInfo,
 * blank when it is null. It always clears the comment, refreshes the controls after setting
 * trackInfoAvailable, then shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597237120_bed5d1248b_TrackInfoCallback implements TrackInfoListener
{
	Audioplayer_1597237120_bed5d1248b_TrackInfoCallback(
			Audioplayer_1597237120_bed5d1248b _aud,
			final AudioItem _audioItem)
	{
		owner = _aud;
		audioItem = _audioItem;
	}

	final Audioplayer_1597237120_bed5d1248b owner;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.infoTitle = audioItem.title;
		if (ti != null)
		{
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoGenre = ti.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = audioItem.path;
		owner.updateTrackInfo();
		owner.trackInfoAvailable = true;
		owner.refreshControls();
		owner.showDialog(2);
	}
}
