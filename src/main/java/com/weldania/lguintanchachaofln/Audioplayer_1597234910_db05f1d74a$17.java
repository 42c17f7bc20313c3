/*
 * When track info arrives for one AudioItem, removes dialog 3, clears and refills the track fields
 * of the Audioplayer_1597234910_db05f1d74a instance, refreshes the display and shows dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597234910_db05f1d74a$17
  implements TrackInfoListener
{
  final Audioplayer_1597234910_db05f1d74a val$audioPlayerActivity;
  final AudioItem val$item;
  
  Audioplayer_1597234910_db05f1d74a$17(Audioplayer_1597234910_db05f1d74a activity, AudioItem item)
  {
    val$audioPlayerActivity = activity;
    val$item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    val$audioPlayerActivity.removeDialog(3);
    Audioplayer_1597234910_db05f1d74a.clearTrackInfo(val$audioPlayerActivity);
    val$audioPlayerActivity.trackId = val$item.id;
    // A null TrackInfo still completes the flow with an empty title, artist and album, so dialog 2
    // is shown either way.
    if (trackInfo != null)
    {
      val$audioPlayerActivity.title = trackInfo.title;
      val$audioPlayerActivity.artist = trackInfo.artist;
      val$audioPlayerActivity.album = trackInfo.album;
    }
    else
    {
      val$audioPlayerActivity.title = "";
      val$audioPlayerActivity.artist = "";
      val$audioPlayerActivity.album = "";
    }
    // composer is never taken from TrackInfo; it is always reset to empty.
    val$audioPlayerActivity.composer = "";
    val$audioPlayerActivity.trackUrl = val$item.url;
    Audioplayer_1597234910_db05f1d74a.updateTrackDisplay(val$audioPlayerActivity);
    // infoReady is set before prepareInfoDialog, and both come before showDialog.
    val$audioPlayerActivity.infoReady = true;
    Audioplayer_1597234910_db05f1d74a.prepareInfoDialog(val$audioPlayerActivity);
    val$audioPlayerActivity.showDialog(2);
  }
}
