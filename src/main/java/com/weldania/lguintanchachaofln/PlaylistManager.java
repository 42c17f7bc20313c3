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
 * Service class for loading, expanding or saving a playlist in the background.
 *
 * This may be started using an appropriate Intent. The results are reported to the
 * rest of the application through local broadcasts.
 */
public class PlaylistManager extends IntentService {

    // Action to load a new playlist.
    private static final String ACTION_LOAD =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.action.LOAD";

    // Action to expand the current playlist.
    static final String ACTION_EXPAND =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.action.EXPAND";

    // Action to save the current playlist.
    static final String ACTION_SAVE =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.action.SAVE";

    // Action to cancel this service (intended to be used in an Intent that is passed to this
    // service's onStartCommand method).
    private static final String ACTION_CANCEL =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.action.CANCEL";

    // Broadcast action for playlist loaded.
    static final String PUB_PLAYLIST_LOADED =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast action for playlist NOT loaded.
    static final String PUB_PLAYLIST_NOT_LOADED =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast action for playlist expanded.
    static final String PUB_PLAYLIST_EXPANDED =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Action for playlist saved.
    private static final String PUB_PLAYLIST_SAVED =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Error broadcast action.
    private static final String PUB_ERROR =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.broadcast.ERROR";

    // Intent parameter: The filename being operated on.
    static final String EXTRA_FILENAME =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";

    // Intent parameter: The maximum age in milliseconds that the file being loaded may be
    // before it is treated as stale.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Intent parameter: The resource id of the array of filenames.
    static final String EXTRA_FILES_RES_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";

    // Intent parameter: The resource id of the array of titles.
    static final String EXTRA_TITLES_RES_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";

    // Intent parameter: The resource id of the array of descriptions.
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Intent parameter: The resource id of the array of track types.
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Intent parameter: True if the expanded playlist should be saved.
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra with playlist status.
    private static final String EXTRA_STATUS =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";

    // Extra with playlist id. This is just the ID of the playlist that was loaded/created -
    // not the full playlist.
    private static final String EXTRA_PLAYLIST_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";

    // Preferences name.
    private static final String PREFERENCES_NAME =
            "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager";

    // Preference entry key for the current status of this service.
    private static final String PREF_STATUS = "STATUS";

    // Local service broadcast manager.
    private LocalBroadcastManager broadcaster;

    // Service state information.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. No shown code clears it, so once a cancel arrives every later intent
     * handled by this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist is shared by all instances of the service and survives after one
     * instance is destroyed, for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    // The background operations, kept so that they can be cancelled.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;


    // Returns an intent for starting this service for loading a playlist with no age limit.
    static Intent createLoadIntent(Context context, String zPlaylistFilename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, zPlaylistFilename);
        // 0 means no age limit. Without this extra, onHandleIntent falls back to a 24 hour limit
        // (86,400,000 ms).
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    // Loads the playlist specified by the given filename. This works in the background
    // worker thread.
    // Reads the playlist from the specified file if it is no older than the specified age.
    // @param zPlaylistFilename The playlist filename to load.
    // @param zMaxAgeInMillis The maximum age in milliseconds or 0 for indeterminate.
    // @return The playlist read from the file, or null.
    private Playlist loadPlaylist(String zPlaylistFilename, long zMaxAgeInMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count towards the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, zPlaylistFilename);
                // If the loader was cancelled or failed without throwing, no status is set here
                // and the status stays LOADING with a null result.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now-loader.timestamp;
                    // A limit of 0 or less accepts any age. A negative age, meaning a timestamp in
                    // the future, counts as stale when a limit is given. Example: now 10,000,
                    // timestamp 4,000, limit 5,000 gives age 6,000, so STALE.
                    if ((zMaxAgeInMillis <= 0) || (age >= 0 && age <= zMaxAgeInMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it hears about this playlist even if the load is later reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    // Returns the current playlist.
    // @return The current playlist object.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Returns the status of this service read from preferences.
    // This can be used when the service is not running to check its state.
    // @param zContext The context for the service - usually the ContextWrapper.
    // @return The service status, or UNKNOWN if it cannot be determined.
    static PlaylistStatus readStatus(ContextWrapper zContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = zContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that matches no
            // constant, so renaming a constant affects values stored earlier.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Returns true if the playlist is currently being expanded according to the saved state.
    // @param zContext The context for the service - usually the ApplicationContext.
    // @return True if the status is EXPANDING
    static boolean isExpanding(ContextWrapper zContext) {
        boolean isExpanding = readStatus(zContext) == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    // Returns true if the playlist is currently being loaded or expanded according to the saved state.
    // @param zContext The context for the service - usually the ApplicationContext.
    // @return True if the status is LOADING or EXPANDING.
    static boolean isLoading(ContextWrapper zContext) {
        PlaylistStatus status = readStatus(zContext);
        // EXPANDING counts as both loading and saving, because an expand may end with a save.
        boolean isLoading = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return isLoading;
    }

    // Returns true if the playlist is currently being saved or expanded according to the saved state.
    // @param zContext The context for the service - usually the ApplicationContext.
    // @return True if the status is SAVING or EXPANDING.
    static boolean isSaving(ContextWrapper zContext) {
        PlaylistStatus status = readStatus(zContext);
        boolean isSaving = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return isSaving;
    }

    // Saves a playlist to the specified file.
    // This works in the background worker thread.
    // @param zPlaylist The playlist to save.
    // @param zPlaylistFilename The save filename.
    private void savePlaylist(Playlist zPlaylist, String zPlaylistFilename) {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // ERROR_SAVING broadcast.
        if ((zPlaylist != null) && (zPlaylistFilename != null) && !"".equals(zPlaylistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving. onDestroy does not cancel it while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(zPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, zPlaylistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(zPlaylistFilename);
                // Returns early so the error path below runs only for bad arguments or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(zPlaylistFilename, null);
    }

    // Sets and stores the current status of the service.
    // @param zStatus The new status.
    private void setStatus(PlaylistStatus zStatus) {
        status = zStatus;
        // The status is written on every change so readStatus can report it from outside the
        // service.
        storeStatus(PREF_STATUS, zStatus);
    }

    // Broadcasts the intent with the action PUB_PLAYLIST_SAVED to all local receivers.
    // This uses a local broadcast through the LocalBroadcastManager.
    // @param zPlaylistFilename The filename of the saved playlist.
    private void broadcastSaved(String zPlaylistFilename) {
        Intent intent = new Intent();
        intent.setAction(PUB_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, zPlaylistFilename);
        broadcaster.sendBroadcast(intent);
    }

    // Stores a playlist status in preferences.
    // @param zKey The key to store the value under.
    // @param zStatus The status to store.
    private void storeStatus(String zKey, PlaylistStatus zStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(zKey, zStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns. This runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    // Broadcasts the intent with the action PUB_ERROR to all local receivers.
    // This uses a local broadcast through the LocalBroadcastManager.
    // @param zFilename The filename being saved or loaded when the error occurred.
    // @param zPlaylistId The id of the playlist involved, if known.
    private void broadcastError(String zFilename, String zPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(PUB_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, so callers call setStatus before
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (zFilename != null) {
            intent.putExtra(EXTRA_FILENAME, zFilename);
        }
        if (zPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, zPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Creates a PlaylistManager instance.
     */
    public PlaylistManager() {
        // Names the IntentService worker thread.
        super("Audioplayer_1597227228_9df7a26e5f_PlaylistManager");
    }

    // Gets the prefix shared by the action and broadcast names of this service.
    // @return The name prefix.
    public static String getPreferencesName() {
        // Equals PREFERENCES_NAME plus a trailing dot. Every ACTION_ and PUB_ name starts with it,
        // but the EXTRA_ names do not.
        return "com.weldania.lguintanchachaofln.Audioplayer_1597227228_9df7a26e5f.PlaylistManager.";
    }

    // Sets the current playlist.
    // @param zPlaylist The new current playlist.
    static void setCurrentPlaylist(Playlist zPlaylist) {
        currentPlaylist = zPlaylist;
    }

    // Called when a new intent is sent to start this service.
    @Override
    protected void onHandleIntent(Intent zIntent) {
        // IntentService may deliver a null intent, which is ignored here.
        if (zIntent != null) {
            final String action = zIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // If this is a playlist load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = zIntent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default applies only when the extra is absent. createLoadIntent
                // always sets it to 0.
                final long maxAge = zIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load, so a cancel that arrives during loading discards the
                    // result. No shown code clears the expander field, so it may still hold one
                    // from an earlier expand on this instance.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Send local broadcast to show that the playlist was loaded.
                                Intent intent = new Intent();
                                intent.setAction(PUB_PLAYLIST_LOADED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so receivers calling getCurrentPlaylist
                                // get this playlist.
                                currentPlaylist = playlist;
                                intent.putExtra(EXTRA_FILENAME, filename);
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(intent);
                            }
                        } else {
                            // Send local broadcast to show that the playlist was not loaded.
                            Intent intent = new Intent();
                            intent.setAction(PUB_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason, usually STALE, NOT_FOUND or
                            // ERROR_LOADING. It stays LOADING if the loader failed or was
                            // cancelled after open without throwing.
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the playlist is checked, so isExpanding, isLoading and isSaving
                // report true for the whole expand.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = (playlist != null) ? playlist.id : null;
                if (playlist != null) {
                    // A missing extra gives 0, which is never a valid resource id, and
                    // getStringArray then throws Resources.NotFoundException.
                    final int filesResId = zIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = zIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = zIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = zIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = zIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check, so saving can be requested
                    // without a filename. savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(saveFilename)) &&
                                    zIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel received before expansion starts skips the work entirely.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the playback state so the expanded playlist resumes at
                                // the same track and position.
                                expander.currentTrack = playlist.currentTrack;
                                expander.shuffle = playlist.shuffle;
                                expander.trackPosition = playlist.trackPosition;
                                expander.repeat = playlist.repeat;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (cancelledBeforeExpanding) {
                        // Already reported as cancelled above.
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Send local broadcast to show that the playlist was expanded.
                            Intent intent = new Intent();
                            intent.setAction(PUB_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before the save, so receivers and
                            // the save see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(intent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. The status then moves through
                            // SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is nothing to expand until a load has set the current playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), zIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in the onStartCommand method.
            }
        }
    }

    // Called when an intent to start this service is sent.
    // A cancel request marks the service as cancelled, cancels the running operations and
    // stops the service. Calls super.onStartCommand to enqueue the intent in the
    // IntentService HandlerThread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            // The cancel intent is still queued by super.onStartCommand below, where
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                // If this is a cancel request.
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, which the loader
                    // checks through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start id stops the service regardless of other start
                // requests.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Called when this service is being created. This gets a local broadcaster object.
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any onHandleIntent call, so broadcaster is set whenever a broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // Called when the service is being destroyed. Cancels the operations still running,
    // except a save in progress.
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, because the loader field also holds the save.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
