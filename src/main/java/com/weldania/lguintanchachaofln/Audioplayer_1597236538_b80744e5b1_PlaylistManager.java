/*
 * Runs playlist jobs on the IntentService worker thread. A load reads a playlist file and hands it
 * to AudioService. An expand rebuilds the current playlist from four string-array resources. A
 * save writes the current playlist to a file. Each job records its progress through setStatus, and
 * results go out as local broadcasts carrying that status. The static currentPlaylist links the
 * jobs: load and expand set it, while expand and save read it, so an expand needs an earlier load
 * in the same process.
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

public class Audioplayer_1597236538_b80744e5b1_PlaylistManager extends IntentService {

    // Prefix shared by the actions and broadcasts of this service
    public static String getActionPrefix() {
        // The prefix ends in a dot, so each constant below is this prefix followed by a dotted
        // suffix such as "action.LOAD".
        return "com.weldania.lguintanchachaofln.Audioplayer_1597236538_b80744e5b1.PlaylistManager.";
    }

    /**
     * Static initializers run in textual order, so this is set before the broadcast and action
     * constants below are built from it.
     */
    private static final String action_prefix = getActionPrefix();

    // Broadcast constants
    static final String BROADCAST_PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = action_prefix + "broadcast.ERROR";

    // Actions
    private static final String ACTION_LOAD = action_prefix + "action.LOAD";
    private static final String ACTION_EXPAND = action_prefix + "action.EXPAND";
    private static final String ACTION_SAVE = action_prefix + "action.SAVE";
    private static final String ACTION_CANCEL = action_prefix + "action.CANCEL";

    // Extras
    static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private, and only createLoadIntent sets it. A value of 0 or less turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Fields
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance. The playlist loaded by one LOAD intent is
     * still there for a later EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1597236538_b80744e5b1_PlaylistManager() {
        super(Audioplayer_1597236538_b80744e5b1_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets the maximum age to 0, so a load started from this intent is never marked STALE. The
     * one-day default only applies to LOAD intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597236538_b80744e5b1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even after the service has
     * stopped; a finished load leaves FRESH and gives false. EXPANDING counts as both loading and
     * saving.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through broadcaster. The Service lifecycle runs onCreate before any
        // intent reaches onHandleIntent, so it is set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // SAVING is excluded because savePlaylist reuses the loader field to write, and a write in
        // progress is left alone on destroy.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // IntentService hands intents to onHandleIntent one at a time on its worker thread. A
        // cancel must act here to reach a job that is already running. The CANCEL intent is still
        // queued by super, and it does nothing when it is handled later.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, which has no action to act on.
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked, so a missing filename moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // Make sure you pass in a playlist filename if loading from file
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loadPlaylist returns because a CANCEL can land at any point during it.
            // An expander left from an earlier EXPAND also counts here.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
            // still LOADING if open reported cancel. EXTRA_STATUS tells receivers which.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.a(broadcast);
                return;
            }

            if (playlist == null) {
                return;
            }

            // Send a playlist loaded message to the activity(s)
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is made, so it is in place by the
            // time the broadcast goes out.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.a(broadcast);

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept apart from the playlist so the error broadcasts after expanding can
            // name it.
            String playlistId = playlist.id;

            // Absent ids default to 0. Resources.getStringArray throws Resources.NotFoundException
            // for an id that names no array, so all four ids must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save only follows when the flag is set and the filename is not empty; for example,
            // filename "" with the flag true gives no save.
            boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            // Once a CANCEL has set cancelled, the expand stops before any resources are read, and
            // the error broadcast carries CANCELLED_EXPANDING and the playlist id.
            if (cancelled) {
                // Falls through to the checks below
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {

                Resources resources = getResources();
                if (resources != null) {

                    // A fresh expander for each expand, stored in the field so that onStartCommand
                    // and onDestroy can cancel it.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {

                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);

                        String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                        // Copy the playlist details to the expander
                        this.expander.encoding = playlist.encoding;
                        this.expander.author = playlist.author;
                        this.expander.description = playlist.description;
                        this.expander.version = playlist.version;

                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypeStrings).build();
                    }
                }
            }

            // A cancel that arrives during expand wins over any result, and the expanded playlist
            // is dropped.
            if (expander != null && expander.isCancelled()) {
                // Make sure state is set to cancelled if the operation was cancelled and send an error
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // The steps run in this order: mark EXPANDED, refresh AudioService, make the
                // result current, broadcast, then save if asked.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.refreshPlaylist(expandedPlaylist);

                // Send an expanded message to the activity
                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.a(broadcast);
                }

                // If the playlist needs to be saved after expanding, go ahead and do that
                if (saveAfterExpanding) {
                    // savePlaylist then moves the status from EXPANDED to SAVING, and then to
                    // SAVED or ERROR_SAVING, and sends its own broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Writes whatever is current. If nothing has been loaded, or the filename is null or
            // empty, savePlaylist ends in ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancelling is handled in onStartCommand

        }
    }

    /**
     * Returns the playlist only after a successful read, with status FRESH. It returns null for a
     * cancelled or failed open, a stale file, a missing file or an IOException. The loader field
     * is replaced first so a cancel can reach the new loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            if (loader != null) {

                // The time is taken before open, so the time spent opening does not add to the
                // age.
                long millisecs = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                long age = millisecs - loader.timestamp;

                // For example, with a max age of 86400000 and a timestamp 90000000 ms before
                // millisecs, the age exceeds the max and the status is STALE. A timestamp later
                // than millisecs gives a negative age, which is also STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {

                    setStatus(PlaylistStatus.STALE);

                } else {

                    // This will throw IOExceptions, FileNotFoundException in particular
                    playlist = loader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service
                    AudioService.setPlaylist(playlist);
                }
            }
        } catch (FileNotFoundException fnfe) {

            // FileNotFoundException is a subclass of IOException, so its catch must come first or
            // it could never be reached.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Checks its input first, then sets SAVING and writes through a loader that wraps the
     * playlist. A successful write sets SAVED and sends the saved broadcast. An IOException sets
     * ERROR_SAVING and sends an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the loader field, where onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Send a broadcast
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        // Send a broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(broadcast);

    }

    /**
     * EXTRA_STATUS is read from the status field, so every caller sets the status before calling
     * this. The filename and id are only added when known.
     */
    private void broadcastError(String filename, String playlistId) {

        // Send a broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.a(broadcast);

    }

    /**
     * The preferences file and key shared by readStatus and putStatus.
     */
    static final String StatusPreferenceName = "com.weldania.lguintanchachaofln.Audioplayer_1597236538_b80744e5b1.PlaylistManager";
    static final String StatusKey = "STATUS";

    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(StatusPreferenceName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(StatusKey)) {
            // putStatus stores status.name(), which valueOf turns back into the same constant. A
            // missing key leaves UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString(StatusKey, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(StatusKey, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(StatusPreferenceName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning, unlike apply, so the stored status
                // is saved before the job goes on.
                editor.commit();
            }
        }
    }
}
