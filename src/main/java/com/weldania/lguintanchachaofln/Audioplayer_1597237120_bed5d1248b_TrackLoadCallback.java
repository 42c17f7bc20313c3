/*
 * Passes a loaded track, together with its AudioItem, to owner.showLoadedTrack. On a load error,
 * only codes -3 and -1 store the message in owner.lastErrorMessage; other codes are ignored.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597237120_bed5d1248b_TrackLoadCallback implements TrackLoader.LoadListener
{
	Audioplayer_1597237120_bed5d1248b_TrackLoadCallback(
			Audioplayer_1597237120_bed5d1248b _aud,
			final AudioItem _audioItem
	)
	{
		owner = _aud;
		audioItem = _audioItem;
	}

	final Audioplayer_1597237120_bed5d1248b owner;
	final AudioItem audioItem;


	@Override
	public final void onTrackLoaded(LoadedTrack data)
	{
		owner.showLoadedTrack(audioItem, data);
	}

	@Override
	public final void onLoadError(String msg, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				owner.lastErrorMessage = msg;
				break;
			default:
		}
	}
}
