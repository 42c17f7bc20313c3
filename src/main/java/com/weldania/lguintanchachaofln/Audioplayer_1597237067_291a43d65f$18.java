/*
 * Shows the captured AudioItem with no track information. It removes dialog 3, takes the title and
 * path from the item and empties artist, album, genre and lyrics. It then updates the display and
 * listeners before dialog 2 opens, in the same order as the null-info case of $17.
 */
package com.weldania.lguintanchachaofln;

final class Audioplayer_1597237067_291a43d65f$18 implements Runnable {
    final Audioplayer_1597237067_291a43d65f this$0;
    final AudioItem val$item;

    Audioplayer_1597237067_291a43d65f$18(Audioplayer_1597237067_291a43d65f paramAudioplayer_1597237067_291a43d65f, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1597237067_291a43d65f;
        val$item = paramAudioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackTitle = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.lyrics = "";
        this$0.trackPath = val$item.path;
        this$0.updateDisplay();
        this$0.hasTrackInfo = true;
        // Listeners are notified after the fields are filled and the flag is set.
        this$0.notifyTrackChanged();
        this$0.showDialog(2);
    }
}
