/*
 * Passes a finished track load for one AudioItem on to the player, and keeps the error message
 * only for error codes -3 and -1.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadCallback implements TrackLoader.LoadListener
{
	final Audioplayer_1601282505_68998f530f player;

	final AudioItem item;

	TrackLoadCallback(Audioplayer_1601282505_68998f530f owner, AudioItem audioItem)
	{
		player = owner;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadedTrack track)
	{
		Audioplayer_1601282505_68998f530f.access$3300(player, item, track);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Other codes leave loadErrorMessage as it was.
		if (errorCode == -3 || errorCode == -1)
			player.loadErrorMessage = errorMessage;
	}
}
