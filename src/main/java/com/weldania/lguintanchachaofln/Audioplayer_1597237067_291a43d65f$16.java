/*
 * Listens for one track load for Audioplayer_1597237067_291a43d65f, holding the AudioItem it was
 * made for. A loaded track goes back to the player together with that item, and an error with
 * status -3 or -1 stores its message in errorMessage.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597237067_291a43d65f$16 implements TrackLoader.LoadListener {
    final Audioplayer_1597237067_291a43d65f this$0;
    final AudioItem val$item;

    Audioplayer_1597237067_291a43d65f$16(Audioplayer_1597237067_291a43d65f paramAudioplayer_1597237067_291a43d65f, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1597237067_291a43d65f;
        val$item = paramAudioItem;
    }

    @Override // com.weldania.lguintanchachaofln.TrackLoader.LoadListener
    public final void onLoaded(LoadedTrack paramLoadedTrack) {
        Audioplayer_1597237067_291a43d65f.access$3300(this$0, val$item, paramLoadedTrack);
    }

    @Override // com.weldania.lguintanchachaofln.TrackLoader.LoadListener
    public final void onError(String s, int statusCode) {
        // Any other status code is ignored, leaving errorMessage unchanged.
        if ((statusCode == -3) || (statusCode == -1)) {
            this$0.errorMessage = s;
        }
    }
}
