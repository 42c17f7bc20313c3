/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist with tracks taken from string-array resources, and saves it back,
 * reporting each outcome through local broadcasts. Intents reach onHandleIntent one at a time.
 * Cancel requests are caught earlier in onStartCommand, which sets flags that the running work
 * checks. The playlist being worked on lives in the static currentPlaylist, so a load or
 * setCurrentPlaylist must come before an expand or save. Each status change is also written to
 * shared preferences, so readStatus and its helpers can report progress from any context.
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

public class Audioplayer_1597237006_3f18223fbf_PlaylistManager extends IntentService {
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String ACTION_LOAD = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.broadcast.ERROR";
    private static final String PREFERENCES_FILE = "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager";
    /**
     * Static, so the playlist outlives each intent and service instance. LOAD and a successful
     * EXPAND replace it, and EXPAND and SAVE read it. While it is null, EXPAND ends in
     * ERROR_EXPANDING and SAVE in ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy change these fields on the main thread while
     * onHandleIntent runs on the worker thread. The loader serves for reading here and, in
     * savePlaylist, for writing.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Builder expander;
    /**
     * Set by a cancel request in onStartCommand; LOAD checks it after reading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the stored status; broadcasts put its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597237006_3f18223fbf_PlaylistManager() {
        super("Audioplayer_1597237006_3f18223fbf_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597237006_3f18223fbf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the enum name that setStatus stored under STATUS in a private preferences file, giving
     * UNKNOWN until something is stored; valueOf throws if the stored text matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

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

    /**
     * Returns the text that begins every ACTION_ and BROADCAST_ name in this class.
     */
    public static String getActionPrefix() {
        return "com.weldania.lguintanchachaofln.Audioplayer_1597237006_3f18223fbf.PlaylistManager.";
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // The loader is left alone while SAVING because it is then the writer from savePlaylist;
        // otherwise an unfinished read, like an unfinished expansion, is marked cancelled so the
        // running work can see it.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isInProgress())) {
            this.loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isInProgress())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Resources res;
        Playlist expandedList;
        if (intent != null) {
            String action = intent.getAction();
            // LOAD sets LOADING, lets loadPlaylist leave its own status, and ends with one
            // broadcast: ERROR, PLAYLIST_LOADED with filename and playlist id, or
            // PLAYLIST_NOT_LOADED.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and no read is
                // tried.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Checked after the read because a cancel request sets these flags on the main
                // thread while loadPlaylist runs; an expander left from an earlier EXPAND counts
                // too.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null && playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Only a successful load replaces the shared playlist, so a stale or failed
                    // load keeps the previous one for EXPAND and SAVE.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                } else {
                    // EXTRA_STATUS carries the reason left by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING, which a serializer that fails without throwing also gives.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever LOAD or setCurrentPlaylist left; with nothing
                // there it stops with ERROR_EXPANDING.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // Each id defaults to 0 when its extra is absent, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so all four ids must
                // be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a missing
                // filename passes this test, and savePlaylist then ends with ERROR_SAVING.
                boolean saveWhenDone = !"".equals(filename2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    expandedList = null;
                    return;
                } else if (playlistToExpand != null && (res = getResources()) != null) {
                    // The builder keeps the old id and name and copies description, album, artist
                    // and cover art before the resource tracks are added.
                    this.expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.Builder builder = this.expander;
                        builder.description = playlistToExpand.description;
                        builder.album = playlistToExpand.album;
                        builder.artist = playlistToExpand.artist;
                        builder.coverArt = playlistToExpand.coverArt;
                        expandedList = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expandedList = null;
                    }
                } else {
                    expandedList = null;
                }
                // A cancel request can call expander.cancel() during the build, so cancellation is
                // checked afterwards and the built list is discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedList != null) {
                    // AudioService is told before the broadcast goes out and before the shared
                    // playlist is replaced.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedList);
                    if (expandedList != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedList;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // With saving, the final stored status becomes SAVED or ERROR_SAVING rather
                    // than EXPANDED.
                    if (saveWhenDone) {
                        savePlaylist(expandedList, filename2);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename3 = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename3);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel takes effect while earlier work is still running; the cancel intent is still queued
     * and then ignored there.
     */
    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any work still
                // in progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change passes through here so the field and the stored preference agree;
     * broadcastError reads the field, so callers set the status first.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatusPref("STATUS", newStatus);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        this.loader = new Playlist.Serializer();
        Playlist list = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before the read, so the time spent reading does not count toward
            // the age.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            long age = now - this.loader.timestamp;
            // A future timestamp counts as stale. For example, with the one-day limit of
            // 86,400,000 a file written 25 hours ago has age 90,000,000, so it is STALE and null
            // is returned; a limit of 0 skips this test.
            if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            list = this.loader.toPlaylist(this);
            // FRESH is stored and AudioService told before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(list);
            return list;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return list;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return list;
        }
    }

    private void savePlaylist(Playlist list, String filename) {
        // An invalid request fails before the loader is replaced.
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the EXPAND path arrives here without ACTION_SAVE; onDestroy reads
        // SAVING to leave this writer uncancelled.
        setStatus(PlaylistStatus.SAVING);
        // The writer replaces any reader in loader, so a cancel request from onStartCommand now
        // marks this writer cancelled.
        this.loader = new Playlist.Serializer(list);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Filename and playlist id are added only when non-null; the status extra names whatever
     * setStatus last stored.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Setting the playlist here is enough for a following EXPAND or SAVE to use it.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
}
