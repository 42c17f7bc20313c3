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

    /**
     * Plays a loaded track of the playlist, in place of the one before, as its current track:
     * from the playlist's position when it already was the current one, else from the start.
     */
    void play(AudioItem item, LoadedTrack track) {
        stop();
        int index = playlist.tracks.indexOf(item);
        if (index != playlist.currentTrack) {
            playlist.currentTrack = index;
            playlist.trackPosition = 0;
        }
        player = track.player;
        playingItem = item;
        player.setOnCompletionListener(mp -> {
            stop();
            playlist.trackPosition = 0;
            if (completionListener != null) {
                completionListener.run();
            }
        });
        if (playlist.trackPosition > 0) {
            player.seekTo(playlist.trackPosition);
        }
        player.start();
    }

    void pause() {
        if (isPlaying()) {
            player.pause();
        }
        keepPosition();
    }

    // Notes in the playlist where its current track is playing, for a save.
    void keepPosition() {
        if (player != null && playingItem == playlist.getCurrentItem()) {
            playlist.trackPosition = player.getCurrentPosition();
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
