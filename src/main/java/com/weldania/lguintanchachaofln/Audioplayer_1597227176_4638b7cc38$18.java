package com.weldania.lguintanchachaofln;

/**
 * Clears the track info fields and shows dialog 2 without any track info
 */
final class Audioplayer_1597227176_4638b7cc38$18 implements Runnable {
    final /* synthetic */ Audioplayer_1597227176_4638b7cc38 outer;
    final /* synthetic */ AudioItem item;


    Audioplayer_1597227176_4638b7cc38$18(Audioplayer_1597227176_4638b7cc38 audioplayer_1597227176_4638b7cc38, AudioItem item) {
        this.outer = audioplayer_1597227176_4638b7cc38;
        this.item = item;
    }

     @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1597227176_4638b7cc38.access$5300(this.outer);
        // The fields end up the same as with a null TrackInfo.
        this.outer.trackFileName = this.item.fileName;
        this.outer.trackTitle = "";
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackDescription = "";
        this.outer.trackUrl = this.item.url;
        Audioplayer_1597227176_4638b7cc38.access$5100(this.outer);
        // Set before showDialog(2), as in the TrackInfo path.
        this.outer.addingTrack = true;
        // As in the TrackInfo listener, this runs after the track fields are filled.
        Audioplayer_1597227176_4638b7cc38.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
