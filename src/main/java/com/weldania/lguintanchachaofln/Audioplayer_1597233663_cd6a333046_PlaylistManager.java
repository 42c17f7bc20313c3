/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus both in the
 * volatile status field and, through saveStatus, in shared preferences, so the static readStatus
 * helpers let other components poll progress from outside the service. The static currentPlaylist
 * is the shared hand-off: a successful load or expand replaces it, and expand and save read it, so
 * a load or setCurrentPlaylist must come first, or expand reports ERROR_EXPANDING and save reports
 * ERROR_SAVING. Results go out as intents handed to broadcastManager, and a CANCEL action is
 * caught in onStartCommand to flag the running loader or expander.
 */
package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597233663_cd6a333046_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service because it is static; it is replaced on each
     * successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark it cancelled while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load returns and
     * before an expand starts.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.c broadcastManager;
    /**
     * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted whatever its timestamp; a LOAD intent without this extra gets the 86400000 ms (24
     * hour) default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.action.LOAD", null, context, Audioplayer_1597233663_cd6a333046_PlaylistManager.class);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is missing (NOT_FOUND), reading fails (ERROR_LOADING), the loader
     * was cancelled (status left unchanged here) or the saved copy is stale (STALE); on success it
     * marks FRESH and notifies AudioService before onHandleIntent stores the result in
     * currentPlaylist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before load so the age is measured from the request, not from when reading
                // finished.
                final long reqTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // reqTime, age is 90000000 and the result is STALE; with maxAgeMillis 0 the
                    // check is skipped.
                    long age = reqTime - this.loader.timestamp;
                    // A positive max age rejects saved playlists that are too old or dated in the future
                    if (maxAgeMillis > (long) 0 && (age < (long) 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay ahead of the
                // general one to keep NOT_FOUND distinct from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by any instance, or UNKNOWN when nothing is stored; a stored
     * string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager", 0);
        return (sp == null || !sp.contains("STATUS")) ? status : PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The action and broadcast strings used here all begin with this prefix, while the extra keys
     * do not.
     */
    public static String getPrefix() {
        return "com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.";
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1597233663_cd6a333046_PlaylistManager() {
        super("Audioplayer_1597233663_cd6a333046_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field before persisting so a following broadcastError already reports the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * playlist is wrapped in a new loader and written, ending in SAVED plus a saved broadcast, or
     * ERROR_SAVING plus an error broadcast if save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing this.loader makes it the object onStartCommand can cancel, while onDestroy
        // leaves it alone as long as the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.a(intent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must cope
     * with their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.a(intent);
    }

    /**
     * commit writes before returning; its success flag is not checked.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Example: a stored EXPANDING makes all three helpers true, while LOADING satisfies only
     * isLoadingOrExpanding and SAVING only isSavingOrExpanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, which sends
        // every result through it.
        this.broadcastManager = android.support.v4.content.c.a(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so
        // destroying the service does not flag a save; an active expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        // Actions other than LOAD, EXPAND and SAVE, including CANCEL, do nothing here.
        if (intent != null) {
            action = intent.getAction();
            if ("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
                // An empty or missing filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000));
                // Cancellation wins over the result, so a playlist loaded just before a CANCEL is
                // not stored in currentPlaylist, though loadPlaylist has already passed it to
                // AudioService.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                } else if (playlist == null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.a(intent2);
                } else if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    intent2.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
                    intent2.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    this.broadcastManager.a(intent2);
                }
            } else if ("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                boolean save = false;
                String id = playlist.id;
                Playlist newplaylist = null;
                // Each extra names a string-array resource; the four arrays go together to
                // addTracks.
                int filesResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
                // save becomes true only when SAVE_AFTER_EXPANDING is set and filename is not
                // empty; a missing (null) filename still sets it, and savePlaylist then ends in
                // ERROR_SAVING.
                if (!("".equals(filename) || !intent.getBooleanExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                    save = true;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the current playlist's id and title.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                // carry the current playlist's settings over to the expanded one
                                expander.currentTrackIndex = playlist.currentTrackIndex;
                                expander.repeatMode = playlist.repeatMode;
                                expander.trackPosition = playlist.trackPosition;
                                expander.shuffle = playlist.shuffle;
                                newplaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that arrives during addTracks or build is seen here, and the built
                // playlist is then dropped with CANCELLED_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (newplaylist != null) {
                        // Status becomes EXPANDED and AudioService is told before currentPlaylist
                        // is swapped and the expanded broadcast goes out; a following save then
                        // moves the status on to SAVING and SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(newplaylist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, id);
                        return;
                    }
                    if (newplaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = newplaylist;
                        intent2.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", newplaylist.id);
                        this.broadcastManager.a(intent2);
                    }
                    if (save) {
                        savePlaylist(newplaylist, filename);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, id);
            } else if ("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when
                // currentPlaylist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME"));
            } else if ("com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a CANCEL reaches the
        // volatile flags while onHandleIntent is still busy with an earlier request.
        if (intent != null && "com.weldania.lguintanchachaofln.Audioplayer_1597233663_cd6a333046.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
