/*
 * Runs on the UI thread as the timeout fallback that showTrackInfo posts, showing only the item's
 * title and description in dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class AudioPlayerActivity$ShowTrackInfo implements Runnable
{
	final AudioPlayerActivity activity;

	final AudioItem item;

	AudioPlayerActivity$ShowTrackInfo(AudioPlayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This matches the TrackInfo path with empty metadata. Here updateControls runs before
		// showingTrackInfo is set.
		this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOOKING_UP);
		// stopUpdates bumps lookupId, so the lookup's answer, should it arrive later, does
		// nothing.
		this.activity.stopUpdates();
		this.activity.updateControls();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
