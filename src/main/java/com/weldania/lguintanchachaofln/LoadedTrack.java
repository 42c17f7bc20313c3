package com.weldania.lguintanchachaofln;

import android.media.MediaPlayer;

/**
 * A track that TrackLoader has prepared: its player, ready to start, and the source it plays.
 */
final class LoadedTrack {
    final MediaPlayer player;
    final String source;

    LoadedTrack(MediaPlayer player, String source) {
        this.player = player;
        this.source = source;
    }
}
