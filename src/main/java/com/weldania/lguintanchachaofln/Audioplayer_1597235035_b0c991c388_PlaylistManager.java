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

/**
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread and reports
 * results through local broadcasts. Each status change is also written to shared preferences, so
 * the static is...() checks can read it without a service instance.
 */
public class Audioplayer_1597235035_b0c991c388_PlaylistManager extends IntentService {

    private static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";

    public static final String INTENT_FILTER_LOAD = "com.weldania.lguintanchachaofln.Audioplayer_1597235035_b0c991c388.PlaylistManager.action.LOAD";
    public static final String INTENT_FILTER_EXPAND = "com.weldania.lguintanchachaofln.Audioplayer_1597235035_b0c991c388.PlaylistManager.action.EXPAND";
    public static final String INTENT_FILTER_SAVE = "com.weldania.lguintanchachaofln.Audioplayer_1597235035_b0c991c388.PlaylistManager.action.SAVE";
    public static final String INTENT_FILTER_CANCEL = "com.weldania.lguintanchachaofln.Audioplayer_1597235035_b0c991c388.PlaylistManager.action.CANCEL";

    private static final String INTENT_FILTER_BROADCAST_PREFIX
            = "com.weldania.lguintanchachaofln.Audioplayer_1597235035_b0c991c388.PlaylistManager.broadcast.";

    public static final String INTENT_FILTER_BROADCAST_PLAYLIST_LOADED
            = INTENT_FILTER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String INTENT_FILTER_BROADCAST_PLAYLIST_NOT_LOADED
            = INTENT_FILTER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String INTENT_FILTER_BROADCAST_PLAYLIST_EXPANDED
            = INTENT_FILTER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String INTENT_FILTER_BROADCAST_PLAYLIST_SAVED
            = INTENT_FILTER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String INTENT_FILTER_BROADCAST_ERROR
            = INTENT_FILTER_BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREF_FILE = "com.weldania.lguintanchachaofln.Audioplayer_1597235035_b0c991c388." + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * This is static, so the playlist outlives any one service instance. EXPAND and SAVE operate
     * on whatever a previous LOAD or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    /* A "local" broadcast manager (i.e. it works only within the app that created it). */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1597235035_b0c991c388_PlaylistManager() {
        super("Audioplayer_1597235035_b0c991c388_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist. An intent that omits the extra
     * gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent ret = new Intent(INTENT_FILTER_LOAD, null, ctx, Audioplayer_1597235035_b0c991c388_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Attempts to load a previously saved playlist file. If it fails, it sets an error status.
     *
     * @param filename The name of the file with the saved playlist.
     * @param maxAgeMillisecs The maximum age of the file to use.
     * @return A Playlist object on success, or null on failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errStatus;
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // The playlist is parsed only while the loader reports neither done nor failed.
                // Otherwise null is returned; a failed load sets ERROR_LOADING, else the status
                // stays as the caller set it.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isDone() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Any max age of 0 or less skips this check. A timestamp in the future
                    // (negative age) counts as stale. Example: with a max of 86400000 ms, a file
                    // saved 25 h ago has age 90000000, so the result is STALE and null is
                    // returned.
                    if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                        // The file is not returned, the caller is warned about this
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(ret);
                    }
                }
                // Returning here skips setStatus(errStatus) below, which is reached only from a
                // catch.
                return ret;
            } catch (FileNotFoundException e) {
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errStatus);
        }
        return ret;
    }

    /**
     * Determines the playlist manager's status as stored in its preferences file.
     * @param ctx The current context, needed to access the shared preferences file.
     * @return The status as stored in the preferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string names no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getPrefix() {
        return PREF_FILE + ".";
    }

    /**
     * Sets the current playlist.
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a generated playlist to a file.
     * @param playlist The playlist to save.
     * @param filename The name of the file where to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist or a null/empty filename goes straight to ERROR_SAVING without passing
        // through SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED broadcast is sent only after the SAVED status has been persisted.
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the playlist manager. Also saves its status in the preferences file.
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS, so setStatus
        // must precede any error broadcast.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Informs clients that the playlist was successfully saved.
     * @param filename The name of the file where the playlist was saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_FILTER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the status of the playlist manager in the preferences file.
     * @param name The key with which to save the status.
     * @param status The status name to save.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                // commit() writes synchronously, so readStatus callers see the new value as soon
                // as this returns. Its boolean result is ignored.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Signals error to clients. This includes the latest status of the playlist manager and, if available,
     * the last file/playlist it was processing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_FILTER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the playlist is being expanded or not.
     * @param ctx The current context, to determine the current status.
     * @return Whether the playlist is being expanded or not.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist is being loaded or expanded.
     * @param ctx The current context, to determine the current status.
     * @return Whether the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist is being saved or expanded.
     * @param ctx The current context, to determine the current status.
     * @return Whether the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class depends on this having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Otherwise a running or pending loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_FILTER_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default when the extra is absent is 86400000 ms (24 h). createLoadIntent
                // passes 0, which disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after load returns. A loader that reports done is
                    // treated the same as a cancel here.
                    if (cancelled || (loader != null && loader.isDone()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // build and send the results of the file loading operation.
                            Intent newIntent = new Intent();
                            newIntent.setAction(INTENT_FILTER_BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            Audioplayer_1597235035_b0c991c388_PlaylistManager.currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(INTENT_FILTER_BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers tell the cause apart by this status, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // no file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (INTENT_FILTER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Without a current playlist, expansion fails with ERROR_EXPANDING and no playlist
                // id.
                Playlist currentPl = Audioplayer_1597235035_b0c991c388_PlaylistManager.currentPlaylist;
                if (currentPl != null) {
                    String playlistId = currentPl.playlistId;
                    // Missing extras default to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test but is
                    // rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(outFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist pl = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.playlistId);
                        return;
                    } else if (currentPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPl.playlistId, currentPl.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander constructor takes only id and name, so the
                                // remaining source settings are copied over here.
                                expander.sourceUrl = currentPl.sourceUrl;
                                expander.cacheDir = currentPl.cacheDir;
                                expander.mediaType = currentPl.mediaType;
                                expander.flags = currentPl.flags;

                                pl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a result: a cancelled expander reports
                    // CANCELLED_EXPANDING even if pl was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // swapped to pl only below.
                        AudioService.onPlaylistExpanded(pl);

                        if (pl != null) {
                            // build and send the results of the expansion operation.
                            Intent newIntent = new Intent();
                            newIntent.setAction(INTENT_FILTER_BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1597235035_b0c991c388_PlaylistManager.currentPlaylist = pl;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        if (saveAfterExpanding) {
                            // This overwrites EXPANDED with SAVED or ERROR_SAVING.
                            savePlaylist(pl, outFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_FILTER_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // This saves whatever is static at this moment. If nothing is set, the result is
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1597235035_b0c991c388_PlaylistManager.currentPlaylist, filename);
            } else if (INTENT_FILTER_CANCEL.equals(action)) {
                // run in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while a job
     * is still in onHandleIntent rather than waiting behind it. cancelled is only ever set, never
     * cleared, for this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1597235035_b0c991c388_PlaylistManager.INTENT_FILTER_CANCEL.equals(action)) {
                cancelled = true;
                if ( loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
