/*
 * Fills the player's track fields for the captured AudioItem once track information arrives, then
 * refreshes the display, notifies track-change listeners and replaces dialog 3 with dialog 2.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597237067_291a43d65f$17 implements TrackInfoListener {
    final Audioplayer_1597237067_291a43d65f this$0;
    final AudioItem val$item;

    Audioplayer_1597237067_291a43d65f$17(Audioplayer_1597237067_291a43d65f paramAudioplayer_1597237067_291a43d65f, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1597237067_291a43d65f;
        val$item = paramAudioItem;
    }

    @Override // com.weldania.lguintanchachaofln.TrackInfoListener
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackTitle = val$item.title;
        // Title and path always come from the item, and lyrics are always emptied; a null
        // TrackInfo gives empty artist, album and genre, as the Runnable in $18 does.
        if (paramTrackInfo != null) {
            this$0.artist = paramTrackInfo.artist;
            this$0.album = paramTrackInfo.album;
            this$0.genre = paramTrackInfo.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.lyrics = "";
        this$0.trackPath = val$item.path;
        this$0.updateDisplay();
        // hasTrackInfo is set after updateDisplay but before listeners are notified and dialog 2
        // opens.
        this$0.hasTrackInfo = true;
        this$0.notifyTrackChanged();
        this$0.showDialog(2);
    }
}
