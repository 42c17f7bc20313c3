/*
 * Reports the result of a track load for one AudioItem back to an
 * Audioplayer_1597234910_db05f1d74a instance.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597234910_db05f1d74a$16
  implements TrackLoader.LoadListener
{
  final Audioplayer_1597234910_db05f1d74a val$audioPlayerActivity;
  final AudioItem val$item;
  
  Audioplayer_1597234910_db05f1d74a$16(Audioplayer_1597234910_db05f1d74a activity, AudioItem item)
  {
    val$audioPlayerActivity = activity;
    val$item = item;
  }
  
  @Override
  public final void onLoadError(String message, int code)
  {
    // Only codes -3 and -1 store the message in errorMessage; any other code is dropped.
    if ((code == -3) || (code == -1)) {
      val$audioPlayerActivity.errorMessage = message;
    }
  }
  
  @Override
  public final void onTrackLoaded(LoadedTrack loadedTrack)
  {
    // A loaded track is passed, together with the item, to applyLoadedTrack.
    Audioplayer_1597234910_db05f1d74a.applyLoadedTrack(val$audioPlayerActivity, val$item, loadedTrack);
  }
}
