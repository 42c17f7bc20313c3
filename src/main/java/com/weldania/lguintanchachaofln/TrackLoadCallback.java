/*
 * Passes a loaded track, with its AudioItem, on to the player and records load error messages.
 */
package com.weldania.lguintanchachaofln;

final class TrackLoadCallback
  implements TrackLoader.LoadListener
{
  final Audioplayer_1597227228_9df7a26e5f player;
  final AudioItem item;

  TrackLoadCallback(Audioplayer_1597227228_9df7a26e5f paramPlayer, AudioItem paramAudioItem)
  {
    this.player = paramPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadedTrack paramLoadedTrack)
  {
    Audioplayer_1597227228_9df7a26e5f.access$3300(this.player, this.item, paramLoadedTrack);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in loadErrorMessage; any other status is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.player.loadErrorMessage = paramString;
  }
}
