/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll progress through the static
 * getStatus helpers. Loaded and expanded playlists are kept in the static currentPlaylist, which
 * expand and save then read, so a load or setCurrentPlaylist must come first. A CANCEL intent is
 * handled on the main thread in onStartCommand by flagging the running loader or expander, and the
 * worker checks those flags after each step.
 */
package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597237120_bed5d1248b_PlaylistManager
extends IntentService {
    /**
     * Shared prefix of the action names: getActionPrefix exposes it, and the LOAD, EXPAND, SAVE
     * and CANCEL actions below append to it.
     */
    private static final String ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597237120_bed5d1248b.PlaylistManager.";
    public static final String EVENT_PLAYLIST_EXPANDED = "com.weldania.lguintanchachaofln.Audioplayer_1597237120_bed5d1248b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EVENT_PLAYLIST_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597237120_bed5d1248b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String EVENT_PLAYLIST_NOT_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597237120_bed5d1248b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EVENT_PLAYLIST_SAVED = "com.weldania.lguintanchachaofln.Audioplayer_1597237120_bed5d1248b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * broadcastError sends this for every failure and every cancellation alike, and EXTRA_STATUS
     * is what tells them apart.
     */
    public static final String EVENT_PROGRESS_CANCELLED = "com.weldania.lguintanchachaofln.Audioplayer_1597237120_bed5d1248b.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    public static final String FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Preferences file that holds the persisted status under STATUS_PREFS_KEY, written by
     * putStatus and read by the static getStatus.
     */
    public static final String STATUS_PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597237120_bed5d1248b.PlaylistManager";
    public static final String STATUS_PREFS_KEY = "STATUS";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The loader and expander are assigned on the worker thread but cancelled from the main thread
     * in onStartCommand and onDestroy, so they are volatile to keep writes visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent, so once set it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns null on every failure. If the loader reports cancelled, the status is left as the
     * caller set it, which is LOADING. If it reports failed, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) return playlist;
        try {
            // The clock is read before loading, so the age is measured from the start of the
            // request, not from the end of the read.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled()) return playlist;
            if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
            // is 90000000 and the playlist is STALE; a timestamp later than now gives a negative
            // age, which is STALE too.
            long age = now - this.loader.timestamp;
            // a maximum age of 0 or less accepts a playlist of any age
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Only a fresh read gets here: the status becomes FRESH and AudioService is told
            // before onHandleIntent sends its broadcast.
            playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fnfe) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast;
     * otherwise the status goes SAVING then SAVED with a saved broadcast, and an IOException ends
     * in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The loader is replaced by one that wraps the playlist, so onDestroy and a CANCEL intent
        // see the save; onDestroy leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the persisted
     * value stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(STATUS_PREFS_KEY, status);
    }

    public Audioplayer_1597237120_bed5d1248b_PlaylistManager() {
        super("Audioplayer_1597237120_bed5d1248b_PlaylistManager");
    }

    /**
     * Reads the persisted status, so any context can call it, not only this service; a missing key
     * gives UNKNOWN. Mode 0 is MODE_PRIVATE, and putStatus stores enum names, which valueOf maps
     * back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, 0);
        if (prefs == null) return status;
        if (!prefs.contains(STATUS_PREFS_KEY)) return status;
        return PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audioplayer_1597237120_bed5d1248b_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1597237120_bed5d1248b_PlaylistManager.getStatus(context);
        if (status == PlaylistStatus.LOADING) return true;
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1597237120_bed5d1248b_PlaylistManager.getStatus(context);
        if (status == PlaylistStatus.SAVING) return true;
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /**
     * Sets a maximum age of 0, so the playlist is accepted whatever its age; the 24-hour default
     * in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1597237120_bed5d1248b_PlaylistManager.class);
        i.putExtra(FILENAME, filename);
        i.putExtra(MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but not while the status is SAVING,
        // because the loader then wraps a save; the expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; only LOAD, EXPAND and SAVE do anything, and
     * any other action, CANCEL included, reaches the final check and returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load,
            // including when the filename check below fails.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME);
            // When the extra is absent the limit is 86400000 ms, that is 24 hours.
            long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // A cancel from the main thread is checked only after the load returns; it overrides
            // whatever status loadPlaylist set and discards any playlist that was read.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist == null) return;
                Intent broadcast = new Intent();
                broadcast.setAction(EVENT_PLAYLIST_LOADED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The playlist is published before the broadcast, so receivers can fetch it
                // through getPlaylist.
                currentPlaylist = playlist;
                broadcast.putExtra(FILENAME, filename);
                broadcast.putExtra(PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction(EVENT_PLAYLIST_NOT_LOADED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING, so
            // receivers can tell why nothing was loaded.
            broadcast.putExtra(EXTRA_STATUS, this.status.name());
            broadcast.putExtra(FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the playlist that a previous load or setCurrentPlaylist stored;
            // without one it fails at once.
            Playlist playlist = Audioplayer_1597237120_bed5d1248b_PlaylistManager.getPlaylist();
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // Kept so the failure broadcasts below can name the playlist that was to be expanded.
            String oldPlaylistId = playlist.id;
            Playlist newPlaylist = null;
            // All four array ids must be supplied: an absent one defaults to 0, which names no
            // resource, and getStringArray then throws Resources.NotFoundException.
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String saveAs = intent.getStringExtra(FILENAME);
            // Saving needs SAVE_AFTER_EXPANDING set to true and a FILENAME that isn't empty; a
            // null FILENAME passes this test and then fails in savePlaylist with ERROR_SAVING.
            boolean save = !"".equals(saveAs) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                newPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                newPlaylist = null;
                if (resources != null) {
                    // The expander takes the old id and title, and the metadata copied below, so
                    // the expanded playlist carries them over.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    newPlaylist = null;
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = playlist.description;
                        this.expander.category = playlist.category;
                        this.expander.artist = playlist.artist;
                        this.expander.notes = playlist.notes;
                        newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives while the playlist is being built takes precedence over any
            // result.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, oldPlaylistId);
                return;
            }
            if (newPlaylist != null) {
                // Order on success is status, AudioService, currentPlaylist, then broadcast, so
                // receivers find the new playlist already stored.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent event = new Intent();
                    event.setAction(EVENT_PLAYLIST_EXPANDED);
                    event.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = newPlaylist;
                    event.putExtra(PLAYLIST_ID, newPlaylist.id);
                    this.broadcastManager.sendBroadcast(event);
                }
                if (!save) return;
                // When a save follows, the status moves on from EXPANDED to SAVING and then to
                // SAVED or ERROR_SAVING.
                this.savePlaylist(newPlaylist, saveAs);
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, oldPlaylistId);
            return;
        }
        if (!ACTION_SAVE.equals(action)) return;
        // Saves whatever playlist is current; if there is none, savePlaylist reports ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        Playlist playlist = Audioplayer_1597237120_bed5d1248b_PlaylistManager.getPlaylist();
        String filename = intent.getStringExtra(FILENAME);
        this.savePlaylist(playlist, filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The first argument is the preferences key, which the only caller, setStatus, passes as
     * STATUS_PREFS_KEY; commit writes synchronously, so the status is stored before the next step
     * runs.
     */
    private void putStatus(String action, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS_NAME, 0);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(action, status.name());
        editor.commit();
    }

    /**
     * The filename and old playlist id are added only when they are non-null, so receivers must
     * allow for either one to be missing.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent status = new Intent();
        status.setAction(EVENT_PROGRESS_CANCELLED);
        status.addCategory("android.intent.category.DEFAULT");
        status.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            status.putExtra(FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            status.putExtra(PLAYLIST_ID, oldPlaylistId);
        }
        this.broadcastManager.sendBroadcast(status);
    }

    private void broadcastSaved(String filename) {
        Intent status = new Intent();
        status.setAction(EVENT_PLAYLIST_SAVED);
        status.addCategory("android.intent.category.DEFAULT");
        status.putExtra(FILENAME, filename);
        this.broadcastManager.sendBroadcast(status);
    }

}
