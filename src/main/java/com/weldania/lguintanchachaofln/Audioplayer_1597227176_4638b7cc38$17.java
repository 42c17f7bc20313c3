/*
 * Puts the result of a track info lookup into the outer activity's track fields and opens dialog 2
 * after removing dialog 3. The file name and URL always come from the item, while the description
 * always starts empty.
 */
package com.weldania.lguintanchachaofln;

// TrackInfoListener that fills the track fields from the TrackInfo and shows dialog 2
final class Audioplayer_1597227176_4638b7cc38$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1597227176_4638b7cc38 outer;
    final /* synthetic */ AudioItem item;

    Audioplayer_1597227176_4638b7cc38$17(Audioplayer_1597227176_4638b7cc38 audioplayer_1597227176_4638b7cc38, AudioItem item) {
        this.outer = audioplayer_1597227176_4638b7cc38;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1597227176_4638b7cc38.access$5300(this.outer);
        this.outer.trackFileName = this.item.fileName;
        // A null TrackInfo leaves title, artist and album as empty strings, the same values the
        // Runnable in $18 sets.
        if (trackInfo != null) {
            this.outer.trackTitle = trackInfo.title;
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
        } else {
            this.outer.trackTitle = "";
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
        }
        this.outer.trackDescription = "";
        this.outer.trackUrl = this.item.url;
        Audioplayer_1597227176_4638b7cc38.access$5100(this.outer);
        // The flag is set before access$5500 and showDialog(2), so both run with addingTrack
        // already true.
        this.outer.addingTrack = true;
        Audioplayer_1597227176_4638b7cc38.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
