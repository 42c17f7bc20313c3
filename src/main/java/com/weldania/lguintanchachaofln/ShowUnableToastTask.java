package com.weldania.lguintanchachaofln;

import android.widget.Toast;

/**
 * Runnable to run on UI thread and display toast that TrackInfo is unavailable.
 */
final class ShowUnableToastTask implements Runnable
{

    // -----------------------------------------------------------------------64-col--> Right margin
    //
    // DESCRIPTION
    //
    // This class implements the Runnable interface to close the track
    // info progress dialog and show a toast that the track info is
    // unavailable.
    //
    // CREATED FIELDS
    //
    // Name      C? Description
    // --------- -- --------------------------------------------------------------
    // audioPlayer -- The AudioPlayer for controlling the playback.
    //
    // -----------------------------------------------------------------------64-col--> Right margin

    // Class fields
    final AudioPlayer audioPlayer;

    ShowUnableToastTask(AudioPlayer zAudioPlayer)
    {
        audioPlayer = zAudioPlayer;
    }

    @Override
    public final void run()
    {
        // Closes the track info progress dialog before the toast appears.
        audioPlayer.removeDialog(3);
        // The player serves as the Context. The message uses LENGTH_LONG.
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
