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
	public final void onTrackLoaded(LoadedTrack in)
	{
		activity.onTrackLoaded(item, in);
	}

	@Override
	public final void onError(String in, int x)
	{
		// Only codes -3 and -1 record the message; all other error codes are dropped.
		if (x == -3 || x == -1)
		{
			this.activity.lastErrorMessage = in;
		}
	}
}
