package com.weldania.lguintanchachaofln;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a track's MediaPlayer without blocking the UI thread (prepareAsync) and reports to its
 * LoadListener on the main thread. A newer load cancels the one still preparing.
 */
final class TrackLoader {
    // The player cannot open or prepare the track's source: the message says which track.
    static final int ERROR_LOAD_FAILED = -1;
    // A newer load replaced this one: nothing went wrong that the user needs to hear of.
    static final int ERROR_CANCELLED = -2;
    // The track's type is not audio: the message says so.
    static final int ERROR_UNSUPPORTED_TYPE = -3;

    interface LoadListener {
        void onTrackLoaded(LoadedTrack track);

        void onError(String message, int code);
    }

    private final Context context;
    private MediaPlayer preparing;
    private LoadListener listener;
    private Runnable whenDone;

    TrackLoader(Context context) {
        this.context = context;
    }

    /** Loads the item from source; whenDone runs after the listener has heard the outcome. */
    void load(final AudioItem item, final String source, LoadListener listener, Runnable whenDone) {
        cancel();
        this.listener = listener;
        this.whenDone = whenDone;
        if (item.type == null || !item.type.startsWith("audio/")) {
            finish(null, context.getString(R.string.unsupported_track_type, item.title, item.type), ERROR_UNSUPPORTED_TYPE);
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(source);
        } catch (IOException | RuntimeException e) {
            player.release();
            finish(null, context.getString(R.string.unable_to_load_track, item.title), ERROR_LOAD_FAILED);
            return;
        }
        preparing = player;
        player.setOnPreparedListener(mp -> {
            if (preparing == mp) {
                preparing = null;
                finish(new LoadedTrack(mp, source), null, 0);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (preparing == mp) {
                preparing = null;
                mp.release();
                finish(null, context.getString(R.string.unable_to_load_track, item.title), ERROR_LOAD_FAILED);
            }
            return true;
        });
        player.prepareAsync();
    }

    /** Stops the load still preparing, if any; its listener hears ERROR_CANCELLED. */
    void cancel() {
        if (preparing != null) {
            preparing.release();
            preparing = null;
            finish(null, null, ERROR_CANCELLED);
        }
    }

    private void finish(LoadedTrack track, String message, int code) {
        LoadListener listener = this.listener;
        Runnable whenDone = this.whenDone;
        this.listener = null;
        this.whenDone = null;
        if (track != null) {
            listener.onTrackLoaded(track);
        } else {
            listener.onError(message, code);
        }
        whenDone.run();
    }
}
