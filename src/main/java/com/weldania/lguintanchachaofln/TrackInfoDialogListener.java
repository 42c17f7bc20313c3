package com.weldania.lguintanchachaofln;

/**
 * TrackInfo listener that shows the track info dialog.
 */

final class TrackInfoDialogListener implements TrackInfoListener
{

    // -----------------------------------------------------------------------64-col--> Right margin
    //
    // DESCRIPTION
    //
    // Active track info listener to show dialog from TrackInfo.
    //
    // CREATED FIELDS
    //
    // Name      C? Description
    // --------- -- --------------------------------------------------------------
    // audioPlayer -- The AudioPlayer that started the track info loader.
    // item      -- The AudioItem of the track to show.
    //
    // -----------------------------------------------------------------------64-col--> Right margin

    // Class fields
    final AudioPlayer audioPlayer;
    final AudioItem item;

    /**
     * Captures the item whose info is being shown.
     */
    TrackInfoDialogListener(AudioPlayer zAudioPlayer, AudioItem zItem)
    {
        audioPlayer = zAudioPlayer;
        item = zItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo zTrackInfo)
    {
        // Set track info when received.
        audioPlayer.removeDialog(3);
        AudioPlayer.hideTrackLoading(audioPlayer);
        // Set basic track info.
        audioPlayer.itemName = item.name;
        // A null TrackInfo leaves empty strings, so no values from a previous track remain.
        if (zTrackInfo != null)
        {
            audioPlayer.infoTitle = zTrackInfo.title;
            audioPlayer.infoArtist = zTrackInfo.artist;
            audioPlayer.infoAlbum = zTrackInfo.album;
        }
        else
        {
            audioPlayer.infoTitle = "";
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
        }
        // The genre is always cleared, because TrackInfo supplies no genre here.
        audioPlayer.infoGenre = "";
        audioPlayer.itemDetail = item.detail;
        AudioPlayer.clearTrackInfo(audioPlayer);
        // Set only after all info fields are filled, and before the view refresh and the dialog
        // that read them.
        audioPlayer.trackInfoReady = true;
        AudioPlayer.refreshTrackView(audioPlayer);
        // Shown last, after every field it displays has been set.
        audioPlayer.showDialog(2);
    }

}
