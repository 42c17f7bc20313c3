/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a longer playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each outcome is reported through local broadcasts. Every step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, so
 * readStatus and the isX helpers can report progress from any ContextWrapper. CANCEL is handled in
 * onStartCommand on the main thread; it marks the active loader or expander, and onHandleIntent
 * checks those marks once work returns. The static currentPlaylist is the input to EXPAND and
 * SAVE, and a successful load or expansion replaces it.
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

public class Audioplayer_1597234979_ddeb5bf082_PlaylistManager extends IntentService {
    /**
     * Set by each loadPlaylist and savePlaylist call. It is volatile because onStartCommand and
     * onDestroy read and mark it on the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Last value passed to setStatus. broadcastNotLoaded and broadcastError copy its name into the
     * STATUS extra, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand. It is checked after a load returns and before
     * an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Shared by every instance and readable through getCurrentPlaylist. Only setCurrentPlaylist,
     * broadcastLoaded and broadcastExpanded write it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes (mode 0 is MODE_PRIVATE). It
     * returns UNKNOWN when the file or the key is absent. Stored strings come from status.name(),
     * so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts as loading here and also in isSavingOrExpanding, so a caller can get true
     * from both methods at once.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus p = readStatus(contextWrapper);
        return (p == PlaylistStatus.LOADING || p == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus p = readStatus(contextWrapper);
        return (p == PlaylistStatus.SAVING || p == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus p = readStatus(contextWrapper);
        return (p == PlaylistStatus.EXPANDING);
    }

    /**
     * MAX_AGE_MILLISECS is set to 0, which loadPlaylist treats as "accept any age". A LOAD intent
     * without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.action.LOAD", null, context,
                Audioplayer_1597234979_ddeb5bf082_PlaylistManager.class);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audioplayer_1597234979_ddeb5bf082_PlaylistManager() {
        super("Audioplayer_1597234979_ddeb5bf082_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a read or write is marked cancelled, unless status is SAVING,
        // in which case a save in progress is left to finish. A running or pending expander is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * CANCEL is acted on here because the worker handles one queued intent at a time. If it were
     * handled in onHandleIntent, it would run only after the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id;
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default age limit is one day: 1000 * 60 * 60 * 24
                // = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);

                // Status is already LOADING at this point, so a missing or empty filename is
                // reported as ERROR_LOADING. A null filename is left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancellation overrides whatever status loadPlaylist set, even if a playlist
                // was read, and the load is reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                    return;
                }
                // A null playlist here means loadPlaylist left status at NOT_FOUND, STALE or
                // ERROR_LOADING, and this broadcast carries that status.
                broadcastNotLoaded(filename);
                return;
            }

            if ("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is copied into a local so that every later step uses the
                // same object even if currentPlaylist is replaced.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    id = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // These four ids name string arrays that addTracks receives side by side.
                final int arraysResId = intent.getIntExtra(
                        "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent
                        .getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename passes this check, so if the
                // flag is set, savePlaylist reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;

                // A cancelled request ends here, with a single cancellation broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field so that a CANCEL arriving during
                        // addTracks or build can reach it.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                        if (expander != null) {
                            final String[] arrays = res.getStringArray(arraysResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The source playlist's header fields are copied, so the expanded
                            // playlist keeps its url base, album, artist and image.
                            expander.baseUrl = playlistToExpand.baseUrl;
                            expander.album = playlistToExpand.album;
                            expander.artist = playlistToExpand.artist;
                            expander.imageUrl = playlistToExpand.imageUrl;

                            expandedPlaylist = expander.addTracks(arrays, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // An expansion cancelled while running discards its result, sets
                // CANCELLED_EXPANDING and sends the source id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (expandedPlaylist != null) {
                    // EXPANDED is broadcast before any save, so receivers get the expanded
                    // playlist even if saving then fails. AudioService receives the expanded
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);

                    }
                    return;
                }
                // This is reached when getResources returned null, so no expansion was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if ("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now. If it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent
                        .getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            }

        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is young enough. It then sets
     * FRESH and calls AudioService.onPlaylistLoaded before the caller sends the broadcast.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves status
     * unchanged if the read was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        long currentTime;
        long elapsedTimeMillisecs;
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;

        if (loader == null) {
            return p;
        }

        try {
            // The time is taken before the read, so the age is measured from the start of the
            // load.
            currentTime = System.currentTimeMillis();
            loader.read(this, filename);
            // A cancelled read returns null without changing status; a failed read sets
            // ERROR_LOADING and returns null.
            if (loader.hasFailed() && !loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return p;
            }
            // For example, with the default limit of 86,400,000 ms and a file saved two hours
            // earlier, the elapsed time is 7,200,000 and the playlist is FRESH. A timestamp later
            // than now gives a negative elapsed time and status STALE.
            elapsedTimeMillisecs = currentTime - loader.timestamp;
            // A max age of zero or less accepts a playlist of any age.
            if (maxAgeMillisecs <= 0
                    || ((elapsedTimeMillisecs >= 0) && (elapsedTimeMillisecs <= maxAgeMillisecs))) {
                p = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * the file and ends as SAVED with a PLAYLIST_SAVED broadcast, or as ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets onDestroy see the write. Because status is SAVING,
        // onDestroy does not mark it cancelled.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The field is set before the preferences so that a broadcast sent right after this call reads
     * the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, because the intent carries only the id and
        // receivers must use getCurrentPlaylist to get the playlist.
        currentPlaylist = playlist;
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);

    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastLoaded, receivers get the playlist through getCurrentPlaylist, since only
        // its id is sent.
        currentPlaylist = playlist;
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);

    }

    /**
     * The STATUS extra is always present. FILENAME and PLAYLIST_ID are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234979_ddeb5bf082.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(intent);
    }
}
