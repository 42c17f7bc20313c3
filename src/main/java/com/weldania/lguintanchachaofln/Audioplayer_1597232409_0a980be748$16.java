/*
 * Listens for the loading of one track on behalf of the outer object and the item it was created
 * with. A loaded track is passed, together with that item, to the outer class's access$3300. An
 * error message is kept in loadErrorMessage only for error codes -3 and -1.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597232409_0a980be748$16 implements TrackLoader.LoadListener {
    final Audioplayer_1597232409_0a980be748 outer;
    final AudioItem val$item;

    Audioplayer_1597232409_0a980be748$16(Audioplayer_1597232409_0a980be748 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack track) {
        Audioplayer_1597232409_0a980be748.access$3300(this.outer, this.val$item, track);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Any other error code leaves loadErrorMessage unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.loadErrorMessage = message;
        }
    }
}
