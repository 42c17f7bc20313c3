/*
 * Passes a track load result for the captured item on to the player, and keeps a status message as
 * the player's last load error when its code is -3 or -1.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597234137_2c4c0b1e40$16
  implements TrackLoader.LoadListener
{
  final Audioplayer_1597234137_2c4c0b1e40 this$0;
  final AudioItem val$item;

  Audioplayer_1597234137_2c4c0b1e40$16(Audioplayer_1597234137_2c4c0b1e40 player, AudioItem item)
  {
    this$0 = player;
    val$item = item;
  }

  @Override
  public final void onTrackLoaded(LoadedTrack loadedTrack)
  {
    Audioplayer_1597234137_2c4c0b1e40.access$3300(this$0, val$item, loadedTrack);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this$0.lastLoadError = message;
  }
}
