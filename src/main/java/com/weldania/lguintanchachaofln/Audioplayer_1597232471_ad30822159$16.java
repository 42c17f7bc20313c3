/*
 * Passes a loaded track for one audio item on to the owning player. On a load error it records the
 * failing URL, but only for codes -3 and -1.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597232471_ad30822159$16 implements TrackLoader.LoadListener {
  final Audioplayer_1597232471_ad30822159 this$0;
  final AudioItem item;

  Audioplayer_1597232471_ad30822159$16(Audioplayer_1597232471_ad30822159 this$0, AudioItem paramAudioItem)  {
    this.this$0 = this$0;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackLoaded(LoadedTrack loadedTrack) {
    	Audioplayer_1597232471_ad30822159.access$3300(this$0,item, loadedTrack);
      }

  @Override
  public final void onLoadError(String url, int errorCode) {
    // Any other error code leaves failedUrl unchanged.
    if (errorCode == -3 || errorCode == -1) {
      this$0.failedUrl = url;
    }
  }

}
