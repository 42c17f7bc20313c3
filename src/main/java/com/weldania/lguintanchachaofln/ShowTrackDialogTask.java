package com.weldania.lguintanchachaofln;

/**
 * Runnable to run on UI thread to display TrackInfo.
 */
final class ShowTrackDialogTask implements Runnable
{

    // -----------------------------------------------------------------------64-col--> Right margin
    //
    // DESCRIPTION
    //
    // This class implements the Runnable interface to show the track
    // info dialog with the basic info of the item only.
    //
    // CREATED FIELDS
    //
    // Name      C? Description
    // --------- -- --------------------------------------------------------------
    // audioPlayer -- The AudioPlayer for controlling the playback.
    // item      -- The AudioItem for the track to show in details.
    //
    // -----------------------------------------------------------------------64-col--> Right margin

    // Class fields
    final AudioPlayer audioPlayer;
    final AudioItem item;

    /**
     * Used for items with no TrackInfo, so only the item's own name and detail are shown.
     */
    ShowTrackDialogTask(AudioPlayer zAudioPlayer, AudioItem zItem)
    {
        audioPlayer = zAudioPlayer;
        item = zItem;
    }

    @Override
    public final void run()
    {
        // Must run on the UI thread because it changes dialogs and views.
        audioPlayer.removeDialog(3);
        AudioPlayer.hideTrackLoading(audioPlayer);
        // Set basic track info.
        audioPlayer.itemName = item.name;
        // With no TrackInfo, all info fields are blanked so nothing from a previous track remains.
        audioPlayer.infoTitle = "";
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoGenre = "";
        audioPlayer.itemDetail = item.detail;
        AudioPlayer.clearTrackInfo(audioPlayer);
        audioPlayer.trackInfoReady = true;
        // This refresh happens after the fields above and trackInfoReady are set.
        AudioPlayer.refreshTrackView(audioPlayer);
        // Shown last, after every field it displays has been set.
        audioPlayer.showDialog(2);
    }

}
