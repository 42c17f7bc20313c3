/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to a private
 * SharedPreferences file, so the static readStatus helpers can check progress from other
 * components. A successful LOAD or EXPAND stores its result in the static currentPlaylist. EXPAND
 * uses that as its base and SAVE writes it out, so both need an earlier load or
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, where it flags and
 * cancels the loader or expander the worker is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1601279874_4d368c5ebe_PlaylistManager extends IntentService {

    /**
     * Keys for the extras that onHandleIntent reads; createLoadIntent sets only the filename and
     * max age, and the resource ID extras fall back to 0 when absent.
     */
    private static final String EXTRA_PARAM_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_PLAYLIST_AGE = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions of the broadcasts sent through LocalBroadcastManager, so only receivers registered
     * with that manager in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for the outgoing broadcasts; the filename key is the same string as
     * EXTRA_PARAM_FILENAME.
     */
    private static final String BROADCAST_PARAM_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_PARAM_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PARAM_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";

    /**
     * The status is kept under this key as the enum's name, in the preferences file named below.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager";

    /**
     * Static, so it outlives a single service instance; set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only to true, by CANCEL on the main thread, and never reset, so any later request
     * handled by this same instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so the main thread, in onStartCommand and onDestroy, sees the object the worker is
     * using and can cancel it; a save also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
     * name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1601279874_4d368c5ebe_PlaylistManager() {
        super("Audioplayer_1601279874_4d368c5ebe_PlaylistManager");
    }

    /**
     * With a max age of 0 the file is accepted whatever its timestamp; an intent without this
     * extra gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent("com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.action.LOAD", null, context, Audioplayer_1601279874_4d368c5ebe_PlaylistManager.class);

        intent.putExtra(EXTRA_PARAM_FILENAME, playlistFile);
        // an age of 0 disables the staleness check
        intent.putExtra(EXTRA_PARAM_MAX_PLAYLIST_AGE, 0L);

        return intent;
    }

    /**
     * Shared prefix of the LOAD, EXPAND, SAVE and CANCEL actions and of every broadcast action, so
     * a receiver can match all of them by prefix.
     */
    public static String getActionPrefix() {
        return "com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value is turned back into the
     * enum with valueOf, so it must be a name that putStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String status = sharedPreferences.getString(STATUS_KEY, playlistStatus.name());
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Based on the stored status, so this stays true after a cancelled open, which leaves LOADING
     * in place.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING is set both before and during a save, so this is true from the moment a SAVE request
     * starts.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * open sets no status here, so the status stays LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillisec) {
        Playlist playlist = null;
        // Stored in the field before open so that CANCEL, arriving while the file is opened, can
        // mark this loader as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so age counts from the start of the request;
                // for example, with the 86,400,000 ms default and a timestamp 25 hours old, age is
                // 90,000,000, which is larger, so the result is STALE and nothing is read.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);

                // A failed open sets ERROR_LOADING and also skips the block below; a cancelled
                // open skips it without changing the status.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = (now - loader.timestamp);
                    // A negative age, meaning a timestamp later than now, is also stale; a max age
                    // of 0 or less skips the check entirely.
                    if (maxPlaylistAgeMillisec > 0L && (age < 0L || age > maxPlaylistAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and before currentPlaylist is updated.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null name or an empty name fails at once with ERROR_SAVING; an empty
        // name is still sent in the error broadcast, but a null one is left out.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
        // not marked as cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // On success the status becomes SAVED and a saved broadcast follows; an IOException
            // gives ERROR_SAVING and an error broadcast instead.
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    private void broadcastError(String fileName, String playlistId) {
        // The status extra is the current status name and gives the reason; the filename and
        // playlist ID extras are added only when they are not null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_PARAM_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(BROADCAST_PARAM_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_PARAM_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is set first and then persisted; commit writes synchronously, so readStatus
     * elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets a caller supply the base playlist for EXPAND or SAVE without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a request that
        // is still running in onHandleIntent; the CANCEL intent is then passed to super like any
        // other, and its branch in onHandleIntent does nothing.
        String action = (intent != null ? intent.getAction() : null);

        if ("com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onHandleIntent only runs after onCreate,
        // so it is always set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked as cancelled unless a save is in progress; a
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();

            if ("com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored before the extras are checked, so the status shows a load in
                // progress even for a request that fails validation.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // When the extra is missing the default is 24 h = 24 × 60 × 60 × 1000 = 86,400,000
                // ms; createLoadIntent always passes 0.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_PLAYLIST_AGE, 24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                String playlistFileName = filename;
                playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillis);

                // This check takes priority over whatever status loadPlaylist set: a CANCEL that
                // arrives after the file was read still gives CANCELLED_LOADING, and
                // currentPlaylist keeps its old value.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells receivers why loading failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING after a cancelled open.
                    outIntent.putExtra(BROADCAST_PARAM_STATUS, status.name());
                    outIntent.putExtra(BROADCAST_PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(outIntent);

                    return;
                }

                if (playlist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;

                    outIntent.putExtra(BROADCAST_PARAM_FILENAME, playlistFileName);
                    outIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(outIntent);
                }

            } else if ("com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND builds on the playlist from the last load, expand or setCurrentPlaylist;
                // when there is none, it reports ERROR_EXPANDING without any IDs.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The ID is taken here so that the later cancel and error broadcasts can name the
                // base playlist.
                String playlistId = basePlaylist != null ? basePlaylist.id : null;
                int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // The save flag is read only when fileName is not the empty string; a null
                // fileName still lets the flag through, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) ? intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false) : false);

                // A CANCEL that arrived earlier stops the request here, before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the base playlist's ID and title; its metadata,
                        // properties, extras and options are then assigned from the base, and
                        // addTracks adds the four resource arrays.
                        builder = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);

                        if (builder != null) {

                            String[] fileEntries = resources.getStringArray(filesResId);
                            String[] titleEntries = resources.getStringArray(titlesResId);
                            String[] descEntries = resources.getStringArray(descriptionsResId);
                            String[] typeEntries = resources.getStringArray(trackTypesResId);

                            builder.metadata = basePlaylist.metadata;
                            builder.properties = basePlaylist.properties;
                            builder.extras = basePlaylist.extras;
                            builder.options = basePlaylist.options;

                            playlist = builder
                                    .addTracks(fileEntries, titleEntries, descEntries, typeEntries)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    }
                }

                // Checked after build, so a CANCEL that arrives while the expander is building
                // throws away the result, even when build returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // The order is: EXPANDED status, AudioService notified, currentPlaylist
                    // replaced, broadcast sent, and only then the optional save, which changes the
                    // status to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced by it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        outIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again itself, and replaces it with ERROR_SAVING if
                // currentPlaylist is null or the filename extra is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if ("com.weldania.lguintanchachaofln.Audioplayer_1601279874_4d368c5ebe.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
