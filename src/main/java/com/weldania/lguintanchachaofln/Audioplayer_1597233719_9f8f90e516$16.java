/*
 * Receives the result of loading one track for the enclosing player and passes it, together with
 * the item it was requested for, to access$3300.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597233719_9f8f90e516$16 implements TrackLoader.LoadListener {
    final /* synthetic */ Audioplayer_1597233719_9f8f90e516 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1597233719_9f8f90e516$16(Audioplayer_1597233719_9f8f90e516 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        Audioplayer_1597233719_9f8f90e516.access$3300(this.this$0, this.val$item, loadedTrack);
    }

    @Override
    public final void onError(String message, int reasonCode) {
        // Only reason codes -3 and -1 store the message in loadErrorMessage; any other code, such
        // as -2, is ignored.
        if (reasonCode == -3 || reasonCode == -1) {
            this.this$0.loadErrorMessage = message;
        }
    }
}
