/*
 * Runs load, expand and save requests for a playlist one at a time on an IntentService worker
 * thread, recording each phase as a PlaylistStatus in a field and in private SharedPreferences,
 * which readStatus and the isLoading, isSaving and isExpanding helpers read from any component.
 * Loading reads a file through Playlist.PlaylistLoader and checks its timestamp against a maximum
 * age. If the file is accepted, the result goes to AudioService and to the static currentPlaylist
 * that EXPAND and SAVE work on. Expanding rebuilds that playlist with tracks from four
 * string-array resources and may then save it. Outcomes go out as local broadcasts, and CANCEL is
 * caught in onStartCommand, which flags the service and its active loader or expander.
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
 * Service that loads and saves the user's current playlist.
 **/
public class PlaylistManager extends IntentService {

    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent, while CANCEL is acted on in
     * onStartCommand before the intent reaches the worker queue.
     */
    private static final String LOAD = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both in request intents and in the broadcasts sent back to receivers.
     */
    private static final String FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; like the
     * action strings above, every one begins with the prefix returned by getActionPrefix, so a
     * receiver can match on that prefix.
     */
    private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManager_BROADCAST_ERROR = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.broadcast.ERROR";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PlaylistManager_ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status under the key below,
     * stored as the enum constant's name.
     */
    private static final String PlaylistManager_PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597234910_db05f1d74a.PlaylistManager";
    private static final String PlaylistManager_STATUS = "STATUS";

    /**
     * Default maximum playlist age for a LOAD intent that has no MAX_AGE_MILLISECS extra;
     * createLoadIntent always supplies 0, which turns the age check off.
     */
    private static final long DAY_LENGTH_IN_MILLISECONDS = 86400000L;

    /**
     * Holds the loader of the latest LOAD or the saver of the latest save; volatile because the
     * worker thread assigns it while onStartCommand and onDestroy read it and set its state to
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL request and cleared nowhere in this class, so once set every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every send happens from onHandleIntent, which only runs after
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * read it, so each path calls setStatus before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE use whatever LOAD, a
     * previous EXPAND or setCurrentPlaylist last stored here.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("Audioplayer_1597234910_db05f1d74a_PlaylistManager");
    }

    /**
     * Construct an Intent to be used to load a playlist
     *
     * @param c the Context
     * @return an Intent to load a playlist
     */
    static Intent createLoadIntent(Context c, String filename) {
        // The explicit component makes this service handle the intent, and a max age of 0 makes
        // loadPlaylist accept a playlist file of any age.
        Intent intent = new Intent(LOAD, null, c, PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from file storage, given its name.
     *
     * @param filename the name of the playlist file
     * @param maxAge   the maximum age of the playlist
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Result stays null unless the file loads without cancel or error and passes the age
        // check, so the caller treats null as not loaded.
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {

            try {
                // Taken before the load, so the age is measured from the start of the request and
                // time spent reading is not counted.
                long dateTimeNow = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // On loader cancel, no status is set here and null is returned, so the status
                // stays LOADING. On loader error, the status becomes ERROR_LOADING.
                if (!(playlistFile.isCancelled() || playlistFile.hasError())) {

                    // Example: a file stamped one hour ago gives age 3,600,000, within the one-day
                    // default of 86,400,000, so it is FRESH.
                    long age = dateTimeNow - playlistFile.timestamp;

                    // A maxAge of 0 or less skips the check; otherwise a future timestamp
                    // (negative age) or, for example, age 90,000,000 against 86,400,000 gives
                    // STALE and a null result.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of the general IOException, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the current PlaylistStatus
     *
     * @param c the Context
     * @return the PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // Works from any ContextWrapper, so components outside the service can poll progress; it
        // returns UNKNOWN when nothing has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PlaylistManager_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PlaylistManager_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PlaylistManager_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Get the prefix for PlaylistManager Intent Actions used by broadcasts
     *
     * @return the prefix
     */
    public static String getActionPrefix() {
        return PlaylistManager_ACTION_PREFIX;
    }

    /**
     * Set the current playlist
     *
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file
     *
     * @param playlist the Playlist to persist
     * @param filePath the file path to which the playlist should be saved
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        // A null playlist or a null or empty path skips the write and goes straight to
        // ERROR_SAVING with an error broadcast that omits a null path.
        boolean saved = false;

        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so onStartCommand can cancel it; onDestroy leaves it
            // alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filePath);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filePath);
                    saved = true;
                } catch (IOException e) {
                    // An IOException leaves saved false, so the block below reports ERROR_SAVING.
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * Set the playlist status
     *
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {

        // The field is updated first, then the preferences, so broadcasts sent right after this
        // call and readStatus both see the new value.
        this.status = status;

        writeStatus(PlaylistManager_STATUS, status);

    }

    /**
     * Broadcast that the playlist was saved
     *
     * @param filename the playlist's absolute file path
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Store a value in our shared preferences
     *
     * @param key   the key by which to store the value
     * @param value the value to store
     */
    private void writeStatus(String key, PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(PlaylistManager_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so by the time setStatus returns another component
                // reading the preferences gets the new status.
                editor.commit();
            }
        }

    }

    /**
     * Broadcast an error notification
     *
     * @param filename   the file path
     * @param playlistId the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers set an error or cancel status before calling
        // this.
        intent.putExtra(STATUS, status.name());
        if (filename != null) intent.putExtra(FILENAME, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist
     *
     * @return the playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine whether the PlaylistManager is expanding content
     *
     * @param c the Context
     * @return true if the PlaylistManager is expanding
     */
    static boolean isExpanding(ContextWrapper c) {
        // Reads the persisted status instead of the field, so it works without a reference to the
        // running service.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether the PlaylistManager is loading content (including expanding)
     *
     * @param c the Context
     * @return true if the PlaylistManager is loading or expanding
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING counts as loading here and as saving in isSaving, whether or not that expand
        // will be followed by a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine whether the PlaylistManager is saving content (including expanding)
     *
     * @param c the Context
     * @return true if the PlaylistManager is saving or expanding
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never interrupted on destroy; a loader that is running or pending is
        // marked CANCELLED at any other status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including during an expand that would
        // save afterwards.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {

                // Set before the filename check, so a null or empty filename moves LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // With no extra the one-day default applies; loadPlaylist treats 0 or less as no
                // limit.
                long maxAge = (long) intent.getLongExtra(MAX_AGE_MILLISECS, DAY_LENGTH_IN_MILLISECONDS);

                if (filename != null && !"".equals(filename)) {

                    boolean loaded = false;

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancelled if the service flag is set, the loader marked itself cancelled, or
                    // an expander left from an earlier EXPAND in this instance was cancelled; for
                    // example, a cancelled loader returns null with status still LOADING, and this
                    // branch turns it into CANCELLED_LOADING.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        loaded = (playlist != null);
                        if (loaded) {
                            if (playlist != null) {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                notifyIntent.putExtra(FILENAME, filename);
                                notifyIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notifyIntent);
                            }
                        } else {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            notifyIntent.putExtra(STATUS, status.name());
                            notifyIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist expanded = null;

                // EXPAND works on the playlist last stored by LOAD, an earlier EXPAND or
                // setCurrentPlaylist.
                playlist = currentPlaylist;

                String id = null;
                int filesRefId = 0;
                int titlesRefId = 0;
                int descriptionsRefId = 0;
                int trackTypesRefId = 0;
                String filename = null;
                boolean saveAfterExpand = false;

                if (playlist != null) {
                    id = playlist.id;
                    // Missing resource id extras default to 0.
                    filesRefId = intent.getIntExtra(FILES_RES_ID, 0);
                    titlesRefId = intent.getIntExtra(TITLES_RES_ID, 0);
                    descriptionsRefId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    trackTypesRefId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(FILENAME);
                    // A missing FILENAME is null, so it passes this check; if SAVE_AFTER_EXPANDING
                    // is true, savePlaylist then rejects the null path with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpand = (boolean) intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so it returns at once
                    // with no id in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (playlist != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // Stored in the field before building, so a CANCEL or onDestroy arriving
                        // mid-build can cancel it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (expander != null) {

                            String[] files = resources.getStringArray(filesRefId);
                            String[] titles = resources.getStringArray(titlesRefId);
                            String[] descriptions = resources.getStringArray(descriptionsRefId);
                            String[] types = resources.getStringArray(trackTypesRefId);

                            // Metadata is copied from the source playlist and the tracks come from
                            // the four resource arrays.
                            expander.description = playlist.description;
                            expander.imagePath = playlist.imagePath;
                            expander.author = playlist.author;
                            expander.createdAt = playlist.createdAt;

                            expanded = expander.addTracks(files, titles, descriptions, types).build();

                        }
                    }
                }

                // A cancel wins even if build returned a playlist, so the expanded result is
                // dropped and currentPlaylist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers and a following save see the
                        // expanded playlist.
                        currentPlaylist = expanded;
                        notifyIntent.putExtra(PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }

                    if (saveAfterExpand) {
                        // Moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(FILENAME);

                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier intent is still being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again; the CANCEL intent is still passed to super and is ignored by
                // onHandleIntent.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
