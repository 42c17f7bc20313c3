package com.weldania.lguintanchachaofln;

// Listener that hands a loaded track on to the activity and keeps the message of some load errors
final class Audioplayer_1597227176_4638b7cc38$16 implements TrackLoader.LoadListener {
    final /* synthetic */ Audioplayer_1597227176_4638b7cc38 outer;
    final /* synthetic */ AudioItem item;


    Audioplayer_1597227176_4638b7cc38$16(Audioplayer_1597227176_4638b7cc38 audioplayer_1597227176_4638b7cc38, AudioItem item) {
        this.outer = audioplayer_1597227176_4638b7cc38;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        // Hands the item and its loaded track back to the activity.
        Audioplayer_1597227176_4638b7cc38.access$3300(this.outer, this.item, loadedTrack);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep their message. Other errors are dropped here.
        if (i == -3 || i == -1) {
            this.outer.loadErrorMessage = str;
        }
    }
}
