/*
 * Receives the result of a track load for one AudioItem. It passes the loaded track to the
 * activity and keeps status messages for two codes.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233995_e442ad907a$16
  implements TrackLoader.LoadListener
{
  final Audioplayer_1597233995_e442ad907a this$0;
  final AudioItem val$item;
  
  Audioplayer_1597233995_e442ad907a$16(Audioplayer_1597233995_e442ad907a activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onLoaded(LoadedTrack track)
  {
    // The item captured at construction is passed along with the track.
    Audioplayer_1597233995_e442ad907a.access$3300(this$0, val$item, track);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 update statusMessage. Any other code is ignored.
    if ((code == -3) || (code == -1)) {
      this$0.statusMessage = message;
    }
  }
}
