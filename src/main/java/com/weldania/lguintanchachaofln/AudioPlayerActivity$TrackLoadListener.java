/*
 * Passes the track that TrackLoader loaded, with its item, to the activity's onTrackLoaded, which
 * plays it.
 */
package com.weldania.lguintanchachaofln;

final class AudioPlayerActivity$TrackLoadListener implements TrackLoader.LoadListener
{
	final AudioPlayerActivity activity;

	final AudioItem item;

	AudioPlayerActivity$TrackLoadListener(AudioPlayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		activity.onTrackLoaded(item, track);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message; all other error codes are dropped.
		if (code == TrackLoader.ERROR_UNSUPPORTED_TYPE || code == TrackLoader.ERROR_LOAD_FAILED)
		{
			// updateControls shows this message and playTrack clears it before the next load.
			this.activity.lastErrorMessage = message;
		}
	}
}
