/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. A load goes
 * through loadPlaylist and then handleLoadSuccess or handleLoadFailure, an expand builds a new
 * playlist from string-array resources and can go on into savePlaylist, and a save writes the
 * static currentPlaylist. Every step records a PlaylistStatus through setStatus, which keeps it in
 * a volatile field and commits it to shared preferences, so the static query methods can read it
 * without a service instance. A cancel arrives through onStartCommand on the main thread and
 * reaches running work through the volatile cancelled flag, loader and expander.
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

public class Audioplayer_1597235135_f3c4518ad0_PlaylistManager extends IntentService {

    private static final String APP_PACKAGE_NAME = "com.weldania.lguintanchachaofln";

    private static final String PACKAGE_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597235135_f3c4518ad0";

    /**
     * Broadcast action names all start with PREFIX, which getPrefix exposes so receivers can match
     * them.
     */
    private static final String PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    /**
     * Preference file holding the single STATUS entry; readStatus and putStatus must use the same
     * file name and key, or the static queries fall back to UNKNOWN.
     */
    private static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Action strings are built from PACKAGE_NAME while extra keys use APP_PACKAGE_NAME, so callers
     * building intents must use these exact constants.
     */
    private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME =  APP_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID =  APP_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  APP_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  APP_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  APP_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =  APP_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  APP_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_RESPONSE = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries the status name on error and not-loaded broadcasts; it is read from the status field
     * at send time, so setStatus has to run before the broadcast.
     */
    private static final String EXTRA_STATUS_RESPONSE = APP_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * Written by the worker thread and read in onDestroy and in the broadcasts; volatile so the
     * main thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel action in onStartCommand on the main thread and checked by the worker after
     * a load or before and after an expand.
     */
    private volatile boolean cancelled;
    /**
     * Holds the in-flight loader and expander so that onStartCommand and onDestroy can cancel them
     * from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the loaded or expanded playlist outlives each service instance; expand and save
     * read it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1597235135_f3c4518ad0_PlaylistManager() {
        super("Audioplayer_1597235135_f3c4518ad0_PlaylistManager");
    }

    /**
     * Because max age is set to 0, loadPlaylist skips the age check for intents built here; the
     * one-day default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597235135_f3c4518ad0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading is cancelled, timed out, too old or
     * failing; the status set on each path tells the caller which case occurred, except cancel and
     * timeout, which leave it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        boolean checkAge = (maxAgeMilliSecs > 0);

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {

            // Get start time
            long startTime = System.currentTimeMillis();

            // The start time is taken before load, so time spent reading the file is not counted
            // in the playlist's age.
            loader.load(this, filename);

            // A cancelled or timed-out load returns null without a status change; onHandleIntent
            // then reports it as cancelled or, after a timeout, through handleLoadFailure.
            if (loader.isCancelled() || loader.isTimedOut()) {
                return playlist;
            }

            // Age of the stored playlist in milliseconds; for example, a timestamp 2 hours before
            // the start gives 7,200,000, which is under the one-day default of 86,400,000, so the
            // playlist passes.
            long timeMilliSecs =  (startTime - loader.timestamp);

            // Check playlist age
            //
            if (checkAge == true) {
                // A negative age means the timestamp is later than the start time; it is treated
                // as stale, the same as an age over the limit.
                if ((timeMilliSecs < 0) || (timeMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before handleLoadSuccess replaces currentPlaylist and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {

            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // NOT_FOUND to be recorded rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when the service is not running; missing preferences or a missing entry give UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus side_effect = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS_PREF) == true)) {
            side_effect = PlaylistStatus.valueOf(prefs.
                    getString(STATUS_PREF,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return side_effect;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise a
     * loader wrapping the playlist writes it, and a SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((filename == null) || ("".equals(filename)) || (playlist == null)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field, so a cancel or onDestroy sees the saving loader;
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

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
        }
    }

    /**
     * A null filename or id is left out of the intent rather than sent as an extra.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_RESPONSE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS_RESPONSE, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, a readStatus from another thread or
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_PREF, newStatus);
    }

    private void putStatus(String pref, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    // Use the singleton playlist if it exists, otherwise null
    //
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks query the persisted status, so they reflect the last step recorded by any
     * instance of this service.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus maybeExpanding = readStatus(context);

        if (maybeExpanding == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus maybeLoadingOrExpanding = readStatus(context);

        if ((maybeLoadingOrExpanding == PlaylistStatus.LOADING) ||
                (maybeLoadingOrExpanding == PlaylistStatus.EXPANDING)) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus maybeSavingOrExpanding = readStatus(context);

        if ((maybeSavingOrExpanding == PlaylistStatus.SAVING) ||
                (maybeSavingOrExpanding == PlaylistStatus.EXPANDING)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created here because the worker thread sends broadcasts in onHandleIntent, which runs
        // only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While status is SAVING the loader is not cancelled, so a save can finish; otherwise a
        // loader that is still loading or saving is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isLoading() == true) || (loader.isSaving() == true)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() == true
                || expander.isExpanding() == true)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests.
     *
     * @param intent (action on playlist, parameters on playlist response,
     * broadcast response)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent does nothing.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                // Get the required filename
                //
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the optional max age in milliseconds (one day by default)
                //
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if ((filename == null) || ("".equals(filename))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // wins over any result; even with a loaded playlist, currentPlaylist is not
                    // replaced and no loaded broadcast is sent.
                    if ((cancelled == true) ||
                            ((loader != null) && (loader.isCancelled() == true)) ||
                            ((expander != null) && (expander.isCancelled() == true))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        handleLoadSuccess(filename, playlist);

                    } else {

                        handleLoadFailure(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // Expansion works on the static current playlist, so a load must have succeeded or
                // setCurrentPlaylist been called first; otherwise ERROR_EXPANDING is broadcast
                // with no extras.
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured up front so the error broadcasts sent after expansion name
                // the source playlist.
                String playlistId = playlist.id;

                // Get resource ids for managed playlist data
                //
                int filesRezId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesRezId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsRezId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesRezId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the optional filename (to save playlist to, if desired)
                //
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the optional save playlist flag
                //
                boolean toSave =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                // The save flag is cleared for an empty filename; a null filename with the flag
                // set still reaches savePlaylist, which then records ERROR_SAVING.
                if ("".equals(filename) || (toSave == false)) {
                    toSave = false;
                }

                if (cancelled == true) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {

                    // Get resources (playlist data lists) used for expanding
                    //
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {

                            // Get managed playlist data
                            //
                            String[] fileNames =
                                    resources.getStringArray(filesRezId);

                            String[] titles =
                                    resources.getStringArray(titlesRezId);

                            String[] descriptions =
                                    resources.getStringArray(descriptionsRezId);

                            String[] trackTypes =
                                    resources.getStringArray(trackTypesRezId);

                            // The source playlist's location fields are copied onto the expander
                            // before expand, so the build step has them.
                            expander.folder = playlist.folder;
                            expander.folderPath = playlist.folderPath;
                            expander.baseName = playlist.baseName;
                            expander.baseUrl = playlist.baseUrl;

                            newPlaylist =
                                    expander.expand(fileNames, titles,
                                            descriptions, trackTypes).build();

                        }
                    }
                }

                // A cancel during expand is reported even if a playlist was built; that playlist
                // is neither published nor saved.
                if ((expander != null) && (expander.isCancelled() == true)) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist. currentPlaylist is
                    // replaced with the expanded one before the broadcast, so receivers read the
                    // new one.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, on the same worker thread, and
                    // moves status to SAVING and then to SAVED or ERROR_SAVING.
                    if (toSave == true) {
                        savePlaylist(newPlaylist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // ACTION_SAVE saves whatever currentPlaylist holds; savePlaylist turns a null
                // playlist or a missing filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get the optional filename (to save playlist to)
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(),filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand
            }
        }
    }

    /**
     * The status extra carries what loadPlaylist left, for example STALE for a file that was too
     * old, NOT_FOUND, ERROR_LOADING, or LOADING after a timeout.
     */
    private void handleLoadFailure(String filename) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS_RESPONSE, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets the new
     * playlist.
     */
    private void handleLoadSuccess(String filename, Playlist playlist) {

        if (playlist != null) {

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Cancels the running load or expand work when a cancel action arrives,
     * before the intent is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // This runs on the main thread while onHandleIntent may be busy on the worker,
                // which is why these fields are volatile.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super and queued after stopSelf, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
