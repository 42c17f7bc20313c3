/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Progress is kept both in the
 * volatile status field and in private shared preferences, so the static helpers such as getStatus
 * and isExpanding can read it from any context without the service instance. A loaded or expanded
 * playlist is published in the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE later
 * read, so those requests need an earlier load or a call to setCurrentPlaylist. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the running loader or expander
 * before asking the service to stop.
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
 * A {@link android.app.IntentService} subclass that is used to perform
 * 'heavy-duty work' that needs to be asynchronous.
 * <p/>
 * Used to load, expand and save playlists.
 */
public class PlaylistManager extends IntentService {
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String TAG = "Audioplayer_1601280015_99d6e2ae1c_PlaylistManager";
    /**
     * Name of the shared preferences holding the saved status.
     */
    private static final String PREFERENCES_NAME =
            "com.weldania.lguintanchachaofln.Audioplayer_1601280015_99d6e2ae1c.PlaylistManager";
    /**
     * Shared by every action and broadcast name; the extras below use a separate, shorter prefix,
     * so the two must not be mixed when building intents by hand.
     */
    private static final String ACTION_PREFIX =
            "com.weldania.lguintanchachaofln.Audioplayer_1601280015_99d6e2ae1c.PlaylistManager.";

    /**
     * Action to start or continue loading a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Action to start or continue expanding the current playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Action to start or continue saving the current playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Action to stop any current playlist loading or expanding resource-intensive work.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Action to broadcast when a playlist is loaded. Contains the playlist id.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Action to broadcast when a playlist can't be loaded.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action to broadcast when a playlist is expanded.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Action to broadcast when a playlist is saved.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Action to broadcast when an error happens while loading/expanding/saving a playlist.
     */
    private static final String ACTION_BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Extra data
    /**
     * Intent extra data naming the playlist file to load or save.
     */
    private static final String EXTRA_FILENAME =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    /**
     * Intent extra data indicating the resource file id containing file names.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Intent extra data indicating the resource file id containing metadata titles.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Intent extra data indicating the resource file id containing metadata descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Intent extra data indicating the resource file id containing track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Intent extra data giving the maximum age in milliseconds of a loaded playlist;
     * older playlists are stale. A value of zero or less accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carried by the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The currently loaded playlist.
     * Null if no playlist is currently loaded.
     */
    private static Playlist currentPlaylist;
    /**
     * Intent extra data holding the name of the current status.
     */
    private static final String EXTRA_STATUS =
            "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it;
     * each new instance starts at UNKNOWN, but the persisted copy survives between instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both references are replaced on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a cancel intent and never reset in this class, so once true it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super(TAG);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so it reflects the last status written by any instance, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The action string equals ACTION_LOAD; a max age of 0 turns off the staleness check in
     * loadPlaylist, so a playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, aborted, stale, missing or
     * fails with an IOException; each failure except cancel or abort records its own status, while
     * cancel and abort leave the status unchanged for the caller to judge.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before the load so the age is measured from when loading started, not from
            // when it finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isAborted()) {
                // Cancelled or aborted
                playlist = null;
            } else {
                // With the default max age of 86,400,000 and a timestamp 90,000,000 ms before now,
                // age exceeds the limit and the playlist is STALE; a negative age, meaning a
                // timestamp later than now, is stale too.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // Playlist is stale.
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the last status saved by this service.
     *
     * @param context The current context.
     * @return the current status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been saved yet; the stored value is an enum
        // constant name written by putStatus, and valueOf throws IllegalArgumentException for a
        // name that matches no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String savedStatus = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }
        return status;
    }

    /**
     * Static, so the playlist is shared by every service instance and caller, and it becomes the
     * input for later expand and save requests.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename records ERROR_SAVING and broadcasts an error
     * with no playlist id; otherwise it writes the file and then records SAVED and broadcasts it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Marking SAVING before writing keeps onDestroy from flagging this loader as cancelled
        // partway through the write.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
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
     * The field and the persisted copy are updated together; commit writes synchronously, so
     * static readers see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name, so callers must call setStatus before
     * this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled unless a save is in progress, so an interrupted save
        // is not reported as a cancelled load; a running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time; cancel intents reach here too
        // but are acted on earlier in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked so isLoadingOrExpanding reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                // Cancellation wins over the result: if a cancel arrives after the load finishes
                // but before this check, the loaded playlist is dropped, currentPlaylist stays
                // unchanged, and CANCELLED_LOADING is broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadCastIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadCastIntent);
                    }
                } else {
                    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadCastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy so the whole expansion uses one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = current.id;
                    // An absent extra yields 0, which names no resource, so getStringArray throws
                    // Resources.NotFoundException; each of the four ids is required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded here; a null filename with the flag set
                    // still reaches savePlaylist, which then records ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    // A cancel received before this point skips the expansion work altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                    } else if (current == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // The new expander keeps the current playlist's id and name, and the
                            // lines below copy its remaining metadata, so only the tracks differ
                            // in the result.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = current.description;
                                expander.creator = current.creator;
                                expander.location = current.location;
                                expander.date = current.date;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build so a cancel during addTracks discards the built
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order matters: EXPANDED is recorded, AudioService is notified,
                        // currentPlaylist is replaced and broadcast, and only then is the save
                        // run, so the save writes the expanded playlist and its SAVING or SAVED
                        // status overwrites EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadCastIntent = new Intent();
                            broadCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadCastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; when it is null, savePlaylist records
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel all background processing immediately by stopping the service.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Still hands every intent to IntentService, which queues it, cancel intents included;
        // onHandleIntent does nothing with those.
        return super.onStartCommand(intent, flags, startId);
    }
}
