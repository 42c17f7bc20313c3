/*
 * Handles a failed track-info lookup by closing the lookup dialog and showing a long toast that
 * the info could not be fetched.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class AudioPlayerActivity$TrackInfoFailure implements Runnable
{
	final AudioPlayerActivity activity;

	AudioPlayerActivity$TrackInfoFailure(AudioPlayerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOOKING_UP);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
