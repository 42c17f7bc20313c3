/*
 * Repeats the steps of the $17 listener, but leaves title, artist, album and composer empty and
 * keeps only the item's id and URL.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597234910_db05f1d74a$18
  implements Runnable
{
  final Audioplayer_1597234910_db05f1d74a val$audioPlayerActivity;
  final AudioItem val$item;
  
  Audioplayer_1597234910_db05f1d74a$18(Audioplayer_1597234910_db05f1d74a activity, AudioItem item)
  {
    val$audioPlayerActivity = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed first, and clearTrackInfo runs before the fields are refilled from the
    // item.
    val$audioPlayerActivity.removeDialog(3);
    Audioplayer_1597234910_db05f1d74a.clearTrackInfo(val$audioPlayerActivity);
    val$audioPlayerActivity.trackId = val$item.id;
    val$audioPlayerActivity.title = "";
    val$audioPlayerActivity.artist = "";
    val$audioPlayerActivity.album = "";
    val$audioPlayerActivity.composer = "";
    val$audioPlayerActivity.trackUrl = val$item.url;
    Audioplayer_1597234910_db05f1d74a.updateTrackDisplay(val$audioPlayerActivity);
    // infoReady is set before the dialog is prepared, the same order the $17 listener uses.
    val$audioPlayerActivity.infoReady = true;
    // As in the listener path, the dialog is prepared after the fields are filled.
    Audioplayer_1597234910_db05f1d74a.prepareInfoDialog(val$audioPlayerActivity);
    val$audioPlayerActivity.showDialog(2);
  }
}
