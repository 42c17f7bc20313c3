/*
 * Fills the activity's track fields once a track-info lookup returns, using the list item for
 * title and description and the lookup result for artist, album and genre. It then closes the
 * lookup dialog, refreshes the views and opens the track-info dialog.
 */
package com.weldania.lguintanchachaofln;

final class AudioPlayerActivity$TrackInfoCallback implements TrackInfoListener
{
	final AudioPlayerActivity activity;

	final AudioItem item;

	AudioPlayerActivity$TrackInfoCallback(AudioPlayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOOKING_UP);
		this.activity.stopUpdates();
		this.activity.trackTitle = this.item.title;
		// A null result blanks artist, album and genre, so values from a previous track are
		// overwritten rather than left showing.
		if (info != null)
		{
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackGenre = info.genre;
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		this.activity.updateTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.updateControls();
		this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
