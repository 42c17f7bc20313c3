package com.weldania.lguintanchachaofln;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. PlaylistManager hands it the playlist that it loads or expands.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    // Called on PlaylistManager's worker thread.
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    // Called on PlaylistManager's worker thread.
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
