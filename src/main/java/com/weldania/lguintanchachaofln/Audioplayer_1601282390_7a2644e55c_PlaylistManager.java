/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is tracked as a PlaylistStatus that is held in a field and also written to private
 * shared preferences, so the static getters can report it to other components. Loads go through a
 * Playlist.PlaylistLoader and an optional age check. Expands build a new playlist from four
 * string-array resources with a Playlist.PlaylistExpander. Saves write the static current playlist
 * to a file. Cancel intents are handled on the main thread in onStartCommand, and successful loads
 * and expands replace the static current playlist before their local broadcast goes out.
 */
package com.weldania.lguintanchachaofln;

import android.annotation.SuppressLint;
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
 * This service manages playlists. It supports the following actions,
 * specified in the received Intent:
 *
 * 1. ACTION_LOAD (load a playlist from a file)
 * 2. ACTION_EXPAND (expand the currently loaded playlist with the
 *    files, titles, descriptions and track types read from string
 *    array resources, optionally saving it afterwards)
 * 3. ACTION_SAVE (save the currently loaded playlist to a file)
 * 4. ACTION_CANCEL (cancel the running operation)
 *
 * Results are sent as local broadcasts: PLAYLIST_LOADED or
 * PLAYLIST_NOT_LOADED for LOAD, PLAYLIST_EXPANDED for EXPAND and
 * PLAYLIST_SAVED for SAVE. Failures and cancellations broadcast ERROR
 * together with the current status, which is also kept in the shared
 * preferences.
 */
public class Audioplayer_1601282390_7a2644e55c_PlaylistManager extends IntentService {

    // I/O operations...
    private static final String ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1601282390_7a2644e55c.PlaylistManager.";
    /**
     * Each request action shares ACTION_PREFIX, which getActionPrefix exposes so receivers can
     * build matching filters.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Result broadcasts are sent through LocalBroadcastManager, so they reach only receivers in
     * this process.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent params
    private static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This field is static, so it is shared by every instance of the service and by the static
     * accessors. EXPAND and SAVE read it, while setCurrentPlaylist, broadcastSuccess and
     * broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent. The shown code never clears it, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    // Playlist settings
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLIS = 1000L * 60 * 60 * 24;
    /**
     * Names the preferences file that holds the STATUS key. saveStatus writes it and getStatus
     * reads it.
     */
    private static final String PLAYLIST_SETTINGS = "com.weldania.lguintanchachaofln.Audioplayer_1601282390_7a2644e55c.PlaylistManager";

    // Misc
    private static final String STATUS = "STATUS";

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1601282390_7a2644e55c_PlaylistManager() {
        super("Audioplayer_1601282390_7a2644e55c_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a LOAD request with a max age of 0. Only a positive max age triggers the staleness
     * check in loadPlaylist, so a playlist loaded this way is never rejected as STALE. Without
     * this extra, the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String playlistUrl) {
        Intent playlistManagerIntent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1601282390_7a2644e55c_PlaylistManager.class);
        playlistManagerIntent.putExtra(EXTRA_FILENAME, playlistUrl);
        playlistManagerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                (long) 0);
        return playlistManagerIntent;
    }

    /**
     * These checks read the persisted status rather than the instance field, so any ContextWrapper
     * can query them without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored enum name,
     * as written by saveStatus, back to its constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PLAYLIST_SETTINGS, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                String name = settings.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives. onHandleIntent would only see it after the current request finished.
        if (intent != null) {
            // User requested cancellation...
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander has its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, including CANCEL, is still passed on and queued for onHandleIntent, where
        // a CANCEL does nothing.
        int result = super.onStartCommand(intent, flags, startId);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Playlist playlist;
        if (workIntent != null) {
            // Gets data from the incoming Intent
            String action = workIntent.getAction();

            // Load the playlist synchronously...
            if (ACTION_LOAD.equals(action)) {
                // The status is set before any work starts, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String playlistUrl = workIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always supplies
                // 0.
                long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLIS);
                if (playlistUrl != null && !"".equals(playlistUrl)) {
                    playlist = loadPlaylist(
                            playlistUrl, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that loadPlaylist
                    // still built is reported as CANCELLED_LOADING rather than as loaded.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistUrl, null);
                    }
                    else if (playlist != null) {
                        broadcastSuccess(playlistUrl, playlist);
                    }
                    else {
                        // Broadcast playlist not loaded with current status...
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // which a failure that the loader reported without throwing also gives.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, playlistUrl);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    // A null or empty filename fails right away, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistUrl, null);
                }
            }
            // Expand the current playlist from string array resources synchronously...
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Any resource id extra that is absent defaults to 0.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // With an empty filename, nothing is saved. With a null filename, the extra
                    // alone decides, and savePlaylist then rejects the null as ERROR_SAVING. For
                    // example, filename null and the extra true give saveAfterExpanding true,
                    // which leads to an ERROR broadcast after EXPANDED.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist expandedPlaylist = null;
                    // This catches a cancel that arrived before this intent reached the worker
                    // thread.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name. The
                            // title, link, description and image URL are copied next, so the
                            // expanded playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name
                            );
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                playlistExpander.title = playlist.title;
                                playlistExpander.link = playlist.link;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                // The four arrays are passed in a fixed order: files, titles,
                                // descriptions, then track types.
                                expandedPlaylist = playlistExpander.expand(
                                        filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // This status is set by the early-cancel branch above during this call,
                    // because the status was reset to EXPANDING on entry. Checking it keeps the
                    // cancel from being broadcast a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been broadcast above.
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The expanded playlist is passed back in a broadcast...
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before receivers get
                        // the broadcast, and broadcastExpanded makes it the current playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // The save uses the expanded playlist, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Should only save if playlist successfully expanded...
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save the current playlist to a file synchronously...
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist itself rejects a null playlist or a null or empty filename.
                savePlaylist(playlist, filename);
            }
            // User requested cancellation...
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clean up
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the loader has neither failed nor been cancelled and the age
     * check passes. Otherwise it returns null, with the status set to ERROR_LOADING, STALE or
     * NOT_FOUND. After a cancel without failure, the status stays LOADING, and the caller's cancel
     * check handles that case.
     */
    private Playlist loadPlaylist(String bundledPlaylistUrl, long playlistMaxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before loading, so the time spent in load does not count toward
                // the playlist's age.
                long currentMillis = System.currentTimeMillis();
                playlistLoader.load(this, bundledPlaylistUrl);
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // For example, with a max age of 86,400,000 ms (one day) and a timestamp two
                    // days old, the age is 172,800,000 ms, which exceeds the limit and gives
                    // STALE. A timestamp in the future gives a negative age, which is also treated
                    // as STALE.
                    long playlistAgeMillis = currentMillis - playlistLoader.timestamp;
                    boolean takeAction = true;
                    // A positive max age rejects playlists that are too old
                    if (playlistMaxAgeMillis > 0 && (playlistAgeMillis < 0 ||
                            playlistAgeMillis > playlistMaxAgeMillis)) {
                        takeAction = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                    if (takeAction) {
                        // The status becomes FRESH and AudioService is notified here, before the
                        // caller broadcasts PLAYLIST_LOADED.
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND separately from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reports failure through broadcastError and success through broadcastPlaylistSaved. The
     * status ends as either SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader that writes it. Storing it in the field lets
            // onDestroy see it, where the SAVING status keeps it from being cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field serves this instance's broadcasts, and the preferences serve getStatus callers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    @SuppressLint("CommitPrefEdits")
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_SETTINGS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows, and a receiver calling getStatus reads it.
                editor.commit();
            }
        }
    }

    /**
     *
     * Broadcast results...
     *
     */

    private void broadcastSuccess(String bundledPlaylistUrl, Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, bundledPlaylistUrl);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As on load, an expanded playlist becomes the current one before receivers are
            // notified.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastError(String playlistUrl, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell cancellation from failure. The filename and id are
        // added only when they are known.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistUrl != null) {
            localIntent.putExtra(EXTRA_FILENAME, playlistUrl);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent, because receivers that need the playlist can read it from
        // getCurrentPlaylist.
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

}
