package com.weldania.lguintanchachaofln;

final class Audioplayer_1597237120_bed5d1248b_ShowTrackRunnable implements Runnable
{
	Audioplayer_1597237120_bed5d1248b_ShowTrackRunnable(Audioplayer_1597237120_bed5d1248b _aud, final AudioItem _audioItem)
	{
		owner = _aud;
		audioItem = _audioItem;
	}

	final Audioplayer_1597237120_bed5d1248b owner;
	final AudioItem audioItem;

	/**
	 * Shows the item without tag data: artist, album, genre and comment are blank. As in
	 * TrackInfoCallback, refreshControls runs here after trackInfoAvailable is set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoTask();
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = audioItem.path;
		owner.updateTrackInfo();
		owner.trackInfoAvailable = true;
		owner.refreshControls();
		owner.showDialog(2);
	}
}
