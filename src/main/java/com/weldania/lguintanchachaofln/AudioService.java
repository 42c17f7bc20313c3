package com.weldania.lguintanchachaofln;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The app's playback service: plays the tracks that the player screen loads, from the playlist
 * that PlaylistManager hands it.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    private MediaPlayer player;
    private AudioItem playingItem;
    // Told when the playing track ends.
    Runnable completionListener;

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

    /** Plays a loaded track from the given position (milliseconds), in place of the one before. */
    void play(AudioItem item, LoadedTrack track, int position) {
        stop();
        player = track.player;
        playingItem = item;
        player.setOnCompletionListener(mp -> {
            stop();
            if (completionListener != null) {
                completionListener.run();
            }
        });
        if (position > 0) {
            player.seekTo(position);
        }
        player.start();
    }

    void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    void resume() {
        if (player != null) {
            player.start();
        }
    }

    boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    AudioItem getPlayingItem() {
        return playingItem;
    }

    int getPosition() {
        return (player != null) ? player.getCurrentPosition() : 0;
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
            playingItem = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
