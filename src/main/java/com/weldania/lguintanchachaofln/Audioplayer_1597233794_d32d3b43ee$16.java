/*
 * Load listener tied to one audio item: a loaded track is passed with that item to the player's
 * access$3300. On a load error, the message is stored in loadErrorMessage only for codes -3 and
 * -1, and other codes are ignored.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233794_d32d3b43ee$16 implements TrackLoader.LoadListener {

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
      Audioplayer_1597233794_d32d3b43ee.access$3300(this$0, audioItem, loadedTrack);
    }

    @Override
    public final void onLoadError(String message, int errorCode) {
      if (errorCode == -3 || errorCode == -1)
        this$0.loadErrorMessage = message;
    }

    final AudioItem audioItem;
    final Audioplayer_1597233794_d32d3b43ee this$0;

    Audioplayer_1597233794_d32d3b43ee$16(Audioplayer_1597233794_d32d3b43ee activity, AudioItem audioitem) {
      this$0 = activity;
      audioItem = audioitem;
    }
}
