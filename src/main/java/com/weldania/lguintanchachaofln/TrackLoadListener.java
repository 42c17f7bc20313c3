package com.weldania.lguintanchachaofln;

/**
 * TrackLoader listener to show track info from LoadedTrack.
 */
final class TrackLoadListener implements TrackLoader.LoadListener
{

    // -----------------------------------------------------------------------64-col--> Right margin
    //
    // DESCRIPTION
    //
    // Active track loader listener.
    //
    // CREATED FIELDS
    //
    // Name      C? Description
    // --------- -- --------------------------------------------------------------
    // audioPlayer -- The AudioPlayer that started the track loader.
    // item      -- The AudioItem of the track being loaded.
    //
    // -----------------------------------------------------------------------64-col--> Right margin

    // Class fields
    final AudioPlayer audioPlayer;
    final AudioItem item;

    /**
     * Captures the player and the item at the time the load starts.
     */
    TrackLoadListener(AudioPlayer zAudioPlayer, AudioItem zItem)
    {
        audioPlayer = zAudioPlayer;
        item = zItem;
    }

    @Override
    public final void onLoaded(LoadedTrack zTrack)
    {
        // Passes the item captured at creation, so the result is tied to the track that was
        // requested.
        AudioPlayer.onTrackLoaded(audioPlayer, item, zTrack);
    }

    @Override
    public final void onError(String zErrorMsg, int zErrCode)
    {
        // Only error codes -3 and -1 record the message on the player. Other codes are ignored.
        if ((zErrCode == -3) || (zErrCode == -1))
        {
            audioPlayer.errorMessage = zErrorMsg;
        }
    }

}
