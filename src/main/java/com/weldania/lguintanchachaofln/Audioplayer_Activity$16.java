/*
 * Passes a loaded track back to the activity together with the AudioItem it was requested for.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_Activity$16 implements TrackLoader.LoadListener
{
  final Audioplayer_Activity outer;
  final AudioItem item;

  Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; any other error is dropped.
    if (code == -3 || code == -1)
    {
      outer.errorMessage = message;
    }
  }

  @Override
  public final void onLoaded(LoadedTrack loadedtrack)
  {
    Audioplayer_Activity.access$3300(outer, item, loadedtrack);
  }
}
