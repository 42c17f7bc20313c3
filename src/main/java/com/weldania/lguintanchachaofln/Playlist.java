/*
 * Holds a playlist's tracks and playback state, plus two helpers that produce Playlist objects:
 * PlaylistLoader reads and writes one as a JSON object in the app's private files, and
 * PlaylistExpander assembles one from parallel arrays. The track list is fixed at construction, so
 * a different set of tracks means a new Playlist, while the playback fields stay plainly mutable.
 * nextTrack and previousTrack only return an index and never move currentTrack, so the caller must
 * store the choice. Both helpers expose isPending, isRunning and isCancelled for callers to poll.
 */
package com.weldania.lguintanchachaofln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A playlist: its tracks and the playback state (current track, position, shuffle, repeat).
 */
public class Playlist {
    String id;
    String name;
    /**
     * An index into tracks that may lie outside it, such as -1 when AudioService.play sets it from
     * indexOf; getCurrentItem then gives null.
     */
    int currentTrack;
    boolean shuffle;
    /**
     * Position within the current track in MediaPlayer milliseconds; AudioService resets it to 0
     * when the track changes or finishes.
     */
    int trackPosition;
    boolean repeat;
    final List<AudioItem> tracks;

    /**
     * A new playlist gets a random UUID as its id, an empty name and no tracks.
     */
    public Playlist() {
        this(UUID.randomUUID().toString(), "", new ArrayList<AudioItem>());
    }

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        // A read-only view of the given list, not a copy: changes made later through that list
        // still show here.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    AudioItem getCurrentItem() {
        return (currentTrack >= 0 && currentTrack < tracks.size()) ? tracks.get(currentTrack) : null;
    }

    /**
     * The track after the current one: a random other track with shuffle on, the first one after
     * the last with repeat on, else -1 at the end.
     */
    int nextTrack() {
        // Shuffle needs two tracks to pick another one; with a single track it falls through to
        // the ordered rules, so that track replays only with repeat on.
        if (shuffle && tracks.size() > 1) {
            return randomOtherTrack();
        }
        int next = currentTrack + 1;
        if (next < tracks.size()) {
            return next;
        }
        // Reached at the end: with three tracks and currentTrack 2, repeat gives 0, else -1.
        return (repeat && !tracks.isEmpty()) ? 0 : -1;
    }

    /** The track before the current one, by the same rules as nextTrack. */
    int previousTrack() {
        if (shuffle && tracks.size() > 1) {
            return randomOtherTrack();
        }
        int previous = currentTrack - 1;
        // The upper bound also catches a currentTrack left beyond the list: with three tracks and
        // currentTrack 10, the wrap below gives 2 with repeat on.
        if (previous >= 0 && previous < tracks.size()) {
            return previous;
        }
        return (repeat && !tracks.isEmpty()) ? tracks.size() - 1 : -1;
    }

    private int randomOtherTrack() {
        // Picks evenly among the size - 1 other indexes, then moves picks at or above currentTrack
        // up by one to skip it: with 4 tracks and currentTrack 1, pick 0 stays 0, while picks 1
        // and 2 become 2 and 3.
        int pick = (int) (Math.random() * (tracks.size() - 1));
        return (pick >= currentTrack) ? pick + 1 : pick;
    }

    /**
     * Reads and writes a playlist file: one JSON object with the save time, the playback state and
     * the tracks, in the app's private files.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a thread polling the state sees changes made by the thread running open or
         * save.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Save time in epoch milliseconds: read from the file by open, set to the current time by
         * save.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Replaces the held playlist only once the whole file has parsed, and every key must be
         * present; on any failure the state becomes FAILED, the earlier playlist stays, and the
         * error leaves as an IOException.
         */
        void open(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(readText(in));
                timestamp = json.getLong("timestamp");
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    items.add(new AudioItem(t.getString("file"), t.getString("title"),
                            t.getString("description"), t.getString("type")));
                }
                Playlist read = new Playlist(json.getString("id"), json.getString("name"), items);
                read.currentTrack = json.getInt("currentTrack");
                read.trackPosition = json.getInt("trackPosition");
                read.shuffle = json.getBoolean("shuffle");
                read.repeat = json.getBoolean("repeat");
                playlist = read;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Leaves a state that another thread set during the read, such as CANCELLED, rather
            // than overwriting it with DONE.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        // The whole stream, as UTF-8 text.
        static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops at end of stream (-1); until then, a blocking read into a non-empty buffer
            // returns at least one byte.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }

        /**
         * Gives the playlist passed to the constructor or the last one that open read; null when
         * neither has happened.
         */
        Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, from the constructor or an earlier open, and replaces any file of that
         * name; the timestamp is taken just before writing, so it records this save.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("currentTrack", playlist.currentTrack)
                        .put("trackPosition", playlist.trackPosition).put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat).put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // JSONException is wrapped so callers deal with IOException alone.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types,
     * carrying over the playback state that it is given.
     */
    static class PlaylistExpander {
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;
        int currentTrack;
        boolean shuffle;
        int trackPosition;
        boolean repeat;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * All arrays are read at the same index, so the other three must be at least as long as
         * files. A cancel from another thread stops the loop before the next item and keeps those
         * already added, and repeated calls append to the same list.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies items, so later addTracks calls leave the returned playlist alone; the playback
         * fields are copied as the caller set them, with no check that currentTrack is in range.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.currentTrack = currentTrack;
            playlist.shuffle = shuffle;
            playlist.trackPosition = trackPosition;
            playlist.repeat = repeat;
            running = false;
            built = true;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Pending until addTracks runs; build ends the running state, and a cancel rules out both
         * pending and running.
         */
        boolean isPending() {
            return !running && !built && !cancelled;
        }

        boolean isRunning() {
            return running && !cancelled;
        }
    }
}
