/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action is built from broadcastPrefix. Each
 * status change is stored both in the volatile field and in private SharedPreferences, so other
 * components can poll it through the static helpers without a service instance. The static
 * currentPlaylist is the shared hand-off: a successful load or expansion replaces it just before
 * its success broadcast, and expanding and saving read it as their input. Cancel requests are
 * caught in onStartCommand on the main thread, so they can flag the loader or expander while the
 * worker is still busy.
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

public class Audioplayer_1597233794_d32d3b43ee_PlaylistManager extends IntentService 
{
    /**
     * Broadcast action names reuse this prefix, and getActionPrefix exposes it, so changing it
     * changes every action and broadcast name that receivers match on.
     */
    private static final String actionPrefix = "com.weldania.lguintanchachaofln.Audioplayer_1597233794_d32d3b43ee.PlaylistManager.";
    private static final String extraPrefix = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";
    private static final String broadcastPrefix = actionPrefix + "broadcast.";

    private static final String LOAD_PLAYLIST = actionPrefix + "action.LOAD";
    private static final String SAVE_PLAYLIST = actionPrefix + "action.SAVE";
    private static final String EXPAND_PLAYLIST = actionPrefix + "action.EXPAND";
    private static final String CANCEL_PLAYLIST = actionPrefix + "action.CANCEL";

    private static final String PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";

    private static final String ERROR = broadcastPrefix + "ERROR";

    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = extraPrefix + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER = "com.weldania.lguintanchachaofln.Audioplayer_1597233794_d32d3b43ee.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; set by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared, so any later load or expand queued on the same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1597233794_d32d3b43ee_PlaylistManager() {
        super("Audioplayer_1597233794_d32d3b43ee_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method relies on it, so results
        // reach only receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which is why
        // cancellation lives here: a CANCEL queued behind a long load would otherwise only be seen
        // after that load finished.
        if (intent != null && CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super and so queued; onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so destroying the service does not cancel a loader that is
        // writing a file; loads and expansions still in progress are cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
                (playlistStorage.isStarted() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1597233794_d32d3b43ee_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
                    // Cancellation wins over any result: even if loadPlaylist returned a playlist
                    // and set FRESH, the status becomes CANCELLED_LOADING and an error is
                    // broadcast instead of PLAYLIST_LOADED.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist here means loadPlaylist left STALE, NOT_FOUND or
                        // ERROR_LOADING as the status, and that status goes out in EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the expansion works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Missing resource-id extras default to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename other than the empty string; a null
                // filename passes this test and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field rather than only a local so onStartCommand and
                        // onDestroy can cancel it while addTracks runs.
                        playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistBuilder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander builder = playlistBuilder;
                            // The expanded playlist keeps the source playlist's metadata; only id
                            // and name go through the constructor.
                            builder.description = playlist.description;
                            builder.artwork = playlist.artwork;
                            builder.genre = playlist.genre;
                            builder.author = playlist.author;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build takes priority over a built playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist only becomes
                    // the expanded one inside broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // The save runs after the expanded broadcast, so status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; with no playlist or no filename
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file, checks its stored timestamp against maxAgeMilisecs and reads the tracks only
     * when fresh; otherwise returns null with the reason left in status. Example: a limit of
     * 86400000 and a timestamp 90000000 ms before now give age 90000000, above the limit, so
     * status is STALE and null is returned. A limit of 0 or less skips the age test, and a
     * timestamp in the future (negative age) counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
        Playlist result = null;
        // Assigned to the field before open so a cancel can reach it during the read.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    final long age = now - playlistStorage.timestamp;
                    if (maxAgeMilisecs > 0 && (age < 0 || age > maxAgeMilisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before currentPlaylist is set in
                        // broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    setStatus(playlistStorage.isCancelled() ?
                            PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist to filename through a new loader wrapping it; a null playlist or a null
     * or empty filename fails with ERROR_SAVING before any file work.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy after this point sees the saving
            // loader; the SAVING status keeps onDestroy from cancelling it.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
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
     * Keeps the in-memory status and the persisted copy in step; the field feeds EXTRA_STATUS in
     * broadcasts and the stored copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when no status has ever been saved; otherwise the stored enum name is turned
     * back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a status read straight after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the field, so they answer from any
     * component, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist requested
     * through this intent loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent =
                new Intent(LOAD_PLAYLIST, null, context, Audioplayer_1597233794_d32d3b43ee_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS tells receivers why nothing loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, currentPlaylist becomes the expanded playlist just before its
            // broadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; filename and playlist id only when they are
        // non-null.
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
     * Lets other code build action strings that match this service's actions.
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

}
