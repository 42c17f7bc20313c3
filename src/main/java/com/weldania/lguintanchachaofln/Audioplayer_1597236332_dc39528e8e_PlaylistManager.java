/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action, and reports each outcome as a local broadcast to
 * receivers in the app. The current playlist sits in a static field: load and expand results
 * replace it, and expand and save read it. Every step records its status both in a volatile field
 * and in private SharedPreferences, and the static status queries read the stored copy from any
 * context. Cancel requests skip the queue, because onStartCommand flags the running loader or
 * expander and stops the service.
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

public class Audioplayer_1597236332_dc39528e8e_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built from this prefix, and getPrefix exposes it so receivers can
     * match them. Extras use the shorter EXTRA_PREFIX.
     */
    private final static String PACKAGE_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597236332_dc39528e8e.PlaylistManager.";
    private final static String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private final static String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";
    private final static String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private final static String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
    private final static String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Public so receivers can read the status name carried by error and not-loaded broadcasts.
     * PlaylistStatus.valueOf turns it back into the enum.
     */
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcasts;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this, and nothing clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Key for the stored status. getStatus and putStatusPref must open the same preferences file
     * name for the queries to see updates.
     */
    private final static String BROADCAST_STATUS_KEY = "STATUS";
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597236332_dc39528e8e_PlaylistManager() {
        super("Audioplayer_1597236332_dc39528e8e_PlaylistManager");
    }

    /**
     * The caller must start the service with this intent. The explicit component keeps the request
     * inside this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1597236332_dc39528e8e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means the saved playlist never goes stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.weldania.lguintanchachaofln.Audioplayer_1597236332_dc39528e8e.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(BROADCAST_STATUS_KEY))
            result =
                PlaylistStatus.valueOf(prefs.getString(BROADCAST_STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Each step overwrites the one stored status, so these helpers describe only the latest step.
     * After an expand followed by a save, for example, they see SAVED rather than EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first because broadcastError and the not-loaded broadcast read it right
     * after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(BROADCAST_STATUS_KEY, status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onHandleIntent always runs after onCreate, so broadcasts is non-null
        // when used.
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are read, so static queries report loading
                // at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent. createLoadIntent
                // always supplies 0, which turns off the staleness check.
                long invalidateAfterMillisecsElapsed = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // 86400000ms == 24 hours
                // With a null filename, the ERROR_LOADING broadcast carries no filename extra.
                // With an empty one, it carries the empty string.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                        loadPlaylist(filename, invalidateAfterMillisecsElapsed);
                    // Cancellation is judged after the load returns, from the flag or the loader
                    // or expander state. A cancelled result wins over any playlist that was
                    // loaded.
                    if (cancelled ||
                         ((loader != null && loader.isCancelled())) ||
                         ((expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result carries the status set by loadPlaylist, so receivers can
                        // tell STALE, NOT_FOUND and ERROR_LOADING apart. It stays LOADING if the
                        // loader was cancelled without throwing.
                        if (playlist == null) {
                            Intent broadcast =
                                createIntentWithDefaultCategory(BROADCAST_NOT_LOADED);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcasts.sendBroadcast(broadcast);
                        }
                        else
                            broadcastPlaylistLoaded(filename, playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot, so a call to setCurrentPlaylist during expansion does
                // not change the playlist being expanded.
                Playlist current = Audioplayer_1597236332_dc39528e8e_PlaylistManager.currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // An absent extra yields 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty. A null
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // Checked before any resources are read, so a cancel that arrived earlier skips
                // expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander =
                            new Playlist.PlaylistExpander(current.id,
                                current.name);
                        if (expander != null) {
                            String[] files =
                                resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                            // The id and name go through the constructor. The remaining metadata
                            // is copied so the expanded playlist keeps the source playlist's
                            // description, category, version and source.
                            expander.description = current.description;
                            expander.category = current.category;
                            expander.version = current.version;
                            expander.source = current.source;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked first, so an expansion cancelled midway reports
                // CANCELLED_EXPANDING even if it produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Order of steps: EXPANDED is stored, AudioService is told, and the broadcast
                    // replaces the static current playlist. Only then does the optional save run,
                    // which overwrites the status with SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (savePlaylistAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist. savePlaylist sets SAVING again once its
                // inputs pass its checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled immediately in onStartCommand, to stop running thread
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh, and null otherwise. The status it
     * leaves is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when cancelled without
     * failure.
     */
    private Playlist loadPlaylist(String filename,
        long invalidateAfterMillisecsElapsed) {
        Playlist newPlaylist = null;
        // Kept in the field so a cancel request can mark it CANCELLED during load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus status;

            try {
                // The start time is taken before loading, so age is measured from when the request
                // began.
                long startLoadTime = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a limit of 86,400,000 and a saved timestamp 90,000,000 ms
                    // before the start, the age exceeds the limit, so the status becomes STALE and
                    // null is returned. A negative age, meaning a timestamp in the future, also
                    // counts as stale.
                    long milliSecsNoLongerFresh =
                        (startLoadTime - loader.timestamp);

                    if (invalidateAfterMillisecsElapsed > 0 && (milliSecsNoLongerFresh < 0 ||
                         milliSecsNoLongerFresh > invalidateAfterMillisecsElapsed)) {
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                    // AudioService is told before onHandleIntent broadcasts the result and sets
                    // the static current playlist.
                    newPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
                return newPlaylist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }
        return newPlaylist;
    }

    /**
     * commit writes synchronously, so the stored status is in place once setStatus returns.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.weldania.lguintanchachaofln.Audioplayer_1597236332_dc39528e8e.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }


    private void broadcastSaved(String filename) {
        Intent broadcastSaved =
            createIntentWithDefaultCategory(BROADCAST_SAVED);
        broadcastSaved.putExtra(EXTRA_FILENAME, filename);
        broadcasts.sendBroadcast(broadcastSaved);
    }

    /**
     * A null playlist, or a null or empty filename, stops the save with ERROR_SAVING before any
     * loader is made.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist, so a cancel during the save
        // targets this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The static current playlist is replaced before sending, so receivers that call
     * getCurrentPlaylist see the new one.
     */
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastExpanded =
                createIntentWithDefaultCategory(BROADCAST_EXPANDED);

            currentPlaylist = newPlaylist;
            broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcasts.sendBroadcast(broadcastExpanded);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcastLoaded =
                createIntentWithDefaultCategory(BROADCAST_LOADED);
            currentPlaylist = newPlaylist;
            broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcasts.sendBroadcast(broadcastLoaded);
        }
    }

    public static String getPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * A receiver's IntentFilter matches only if it lists every category on the intent, so filters
     * must include CATEGORY_DEFAULT.
     */
    private Intent createIntentWithDefaultCategory(String action) {
        Intent intent = new Intent();

        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Sends the status currently in the field, so callers set it first. A null filename or id is
     * left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = createIntentWithDefaultCategory(BROADCAST_ERROR);

        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcasts.sendBroadcast(broadcastError);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving())
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isExpanding()))
            expander.cancel();
        super.onDestroy();
    }
}
