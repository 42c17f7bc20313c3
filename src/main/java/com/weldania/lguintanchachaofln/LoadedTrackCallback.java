package com.weldania.lguintanchachaofln;

// callback that hands a loaded track to the player, or keeps
// the track name for error codes -3 and -1
final class LoadedTrackCallback implements TrackLoader.LoadListener
{
	final Audioplayer_1597233501_5ca4120203 player;
	final AudioItem item;
	
	LoadedTrackCallback(Audioplayer_1597233501_5ca4120203 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		player.applyLoadedTrack(item, track);
	}

	@Override
	public final void onLoadError(String track, int errorCode)
	{
		// Any other error code leaves player.errorMessage unchanged.
		switch (errorCode)
		{
		case -3:
		case -1:
			player.errorMessage = track;
			break;

		default:
		}
	}
}
