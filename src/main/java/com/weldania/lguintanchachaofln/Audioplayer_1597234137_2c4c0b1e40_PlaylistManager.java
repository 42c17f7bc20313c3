/*
 * Handles playlist requests on the IntentService worker thread. LOAD reads a file through a
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. EXPAND builds a new
 * playlist from currentPlaylist plus tracks from four string-array resources, and SAVE writes
 * currentPlaylist to a file. LOAD, EXPAND and SAVE record their progress as a PlaylistStatus in
 * memory and in private preferences, which readStatus and its helpers read back, and they report
 * results as local broadcasts. EXPAND and SAVE need currentPlaylist set first, by a successful
 * load or by setCurrentPlaylist, and CANCEL is acted on in onStartCommand on the main thread.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1597234137_2c4c0b1e40_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the STATUS key; putStatus and readStatus
     * must both use it, or status polling would read a different file.
     */
    protected static final String PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager";
    // PlaylistManager preference Names:
    public static final String STATUS = "STATUS";

    /**
     * Actions matched in onHandleIntent; CANCEL is also caught earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager.action.SAVE";

    /**
     * Set in onCreate and used by every broadcast in this class, so broadcasts reach only
     * receivers registered in this process through LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by a CANCEL and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Keys for extras on request intents and on the broadcasts this service sends.
     */
    private static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";

    // INTENT FILTERS:
    public static final String BROADCAST_PLAYLIST_SAVED = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the filename and the playlist id; the playlist object itself goes into
     * currentPlaylist, where receivers can fetch it with getCurrentPlaylist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load was not cancelled but produced no playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent by broadcastError on failure and cancellation paths; its STATUS extra holds the status
     * name at send time, which tells receivers which case occurred.
     */
    public static final String BROADCAST_ERROR = "com.weldania.lguintanchachaofln.Audioplayer_1597234137_2c4c0b1e40.PlaylistManager.broadcast.ERROR";

    /**
     * Replaced on each load and each save, and read from the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * This is the name that putStatus and readStatus open.
     */
    public static String getPrefsName() {
        return PREFS_NAME;
    }


    /**
     * Starts at UNKNOWN in each new instance, while the preferences copy keeps the last value
     * written by earlier instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created per EXPAND request and cancelled from the main thread by onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance; set after a successful load or expand and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1597234137_2c4c0b1e40_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1597234137_2c4c0b1e40_PlaylistManager");

    }
    /**
     * Creates an intent that makes this service load the given playlist file
     * without any limit on its age.
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597234137_2c4c0b1e40_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 overrides the one-day default that onHandleIntent would otherwise use.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path dereferences it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy () {
        // Uses the in-memory status; while it is SAVING, loader holds the writer built by
        // savePlaylist.
        if (status != PlaylistStatus.SAVING) {
            // Cancel the loader unless the playlist is being saved.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // onStartCommand cancels a loader in the same way, by setting its state
                    // directly.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

            }

        }

        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        // IntentService's own onDestroy then quits the worker looper.
        super.onDestroy();

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole
                // request, even before the filename is checked.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, only when the extra
                // is absent.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;

                }
                // Any of three signals counts as cancellation: the service-wide flag, a cancelled
                // loader, or a cancelled expander left from an earlier EXPAND in this instance. In
                // that case CANCELLED_LOADING overwrites whatever loadPlaylist stored, even FRESH
                // after AudioService already received the playlist.
                if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this path, so a failed or cancelled
                            // load keeps the previous playlist for later EXPAND and SAVE requests.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING. It
                        // stays LOADING if the loader was cancelled without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    }

                } else {
                    // Status is set before broadcastError because the broadcast copies the
                    // in-memory status into its STATUS extra.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static meanwhile.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;

                }
                String oldPLaylistId = oldPlaylist.id;

                // Each id defaults to 0 when its extra is absent, and getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve, so callers must supply
                // all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
                // and an error broadcast.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked once before building; a cancel that arrives during the build is caught
                // afterwards through expander.isCancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;

                } else {

                    if (oldPlaylist != null) {
                        Resources res = getResources();

                        if (res  != null) {
                            // Stored in the field before the slow build so that onStartCommand can
                            // cancel it midway.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = oldPlaylist.creator;
                                expander.info = oldPlaylist.info;
                                expander.annotation = oldPlaylist.annotation;
                                expander.image = oldPlaylist.image;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }

                        }

                    }

                }

                // A cancel that lands during the build discards the built playlist: it is neither
                // handed to AudioService, published nor saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPLaylistId);

                } else {

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist through updatePlaylist, whereas
                        // a load hands it over with setPlaylist inside loadPlaylist.
                        AudioService.updatePlaylist(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                        // Runs right away on this same worker thread, moving status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);

                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPLaylistId);

                    }

                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves currentPlaylist as it stands when this intent is handled; a null playlist
                // or a null or empty filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here on the main thread because a queued CANCEL would only run after the
            // work it is meant to stop; the intent still goes to super and reaches onHandleIntent,
            // where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();

                }

                // stopSelf with no start id asks to stop the service even while other requests are
                // queued.
                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }


    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {
        // Stored in the shared field before opening so onStartCommand and onDestroy can cancel
        // this load.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before opening, so time spent in open does not count toward the playlist's
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTimeMillis - loader.timestamp;

                    // A limit of 0 or less accepts any age. With a one-day limit, a timestamp
                    // 1,000 ms old is read as FRESH, while one 90,000,000 ms old exceeds
                    // 86,400,000 and becomes STALE; a future timestamp gives a negative age and is
                    // also STALE.
                    if (maxPlaylistAgeMilliSecs <= 0 || (age >= 0 && age <= maxPlaylistAgeMilliSecs)) {
                        // Only this branch reads a playlist, so a failed, cancelled or stale load
                        // returns null.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setPlaylist(playlist);

                     } else {
                        setStatus(PlaylistStatus.STALE);

                    }

                }

            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass of it; a missing file thus gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }


    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true so a write without IOException counts as saved; a null playlist or a null or
        // empty filename turns it false without writing.
        boolean saved = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the writer in the shared field lets a CANCEL mark it cancelled, while
            // onDestroy skips it because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                } catch (IOException e) {
                    saved = false;

                    e.printStackTrace();

                }

            } else {
                return;

            }

        } else {
            saved = false;

        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);


        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }

    }


    private void setStatus(PlaylistStatus status) {
        // Updates the volatile field and the preferences copy together, so in-process checks and
        // readStatus agree after each call.
        this.status = status;
        putStatus(STATUS, status);

    }


    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }


    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so a receiver calling
                // readStatus after the following broadcast sees the new value.
                prefsEditor.commit();

            }

        }

    }


    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the in-memory status at send time, which is why callers call setStatus first.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);

        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);


        }

        broadcastManager.sendBroadcast(intent);

    }


    /**
     * Returns UNKNOWN when nothing is stored yet; putStatus stores enum names, which valueOf turns
     * back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS)) {
            String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);

        }

        return status;

    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1597234137_2c4c0b1e40_PlaylistManager.currentPlaylist = currentPlaylist;

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they need no reference to a
     * running service and report the last value written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

}
