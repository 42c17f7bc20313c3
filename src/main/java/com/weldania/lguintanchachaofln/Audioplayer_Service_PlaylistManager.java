/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so the static status queries can read
 * progress from any ContextWrapper. A successful load keeps its result in the static
 * currentPlaylist, which a later expand uses as its source and then replaces, and which a save
 * writes out. A cancel is acted on in onStartCommand on the main thread, setting volatile flags
 * that the worker checks after each long step.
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

public class Audioplayer_Service_PlaylistManager
        extends IntentService
{

    /**
     * Names the private SharedPreferences file holding the persisted status; getPrefsName exposes
     * it so other components can open the same file.
     */
    private static final String PREFS_NAME = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager");

    /**
     * PARAM_IN keys are read from incoming intents and PARAM_OUT keys are written into outgoing
     * broadcasts; PARAM_IN_FILENAME is also echoed back in broadcasts.
     */
    public static final String PARAM_IN_MAX_AGE_MILLISECS = "com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_IN_FILENAME = "com.example.musicapp.PlaylistManager.extra.FILENAME";
    public static final String PARAM_IN_FILES_RES_ID = "com.example.musicapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_IN_TITLES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_IN_DESCRIPTIONS_RES_ID = "com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_IN_TRACK_TYPES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_IN_SAVE_AFTER_EXPANDING = "com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PARAM_OUT_STATUS = "com.example.musicapp.PlaylistManager.extra.STATUS";
    public static final String PARAM_OUT_PLAYLIST_ID = "com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_LOAD = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager.action.LOAD");
    private static final String ACTION_EXPAND = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager.action.EXPAND");
    private static final String ACTION_SAVE = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager.action.SAVE");
    private static final String ACTION_CANCEL = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager.action.CANCEL");
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager.broadcast.PLAYLIST_SAVED");
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager.broadcast.PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    private static final String BROADCAST_ERROR = "com.example.musicapp.Audioplayer_1597233558_8277fb4e8b".concat(".PlaylistManager.broadcast.ERROR");
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives this service instance and is shared with the static getter
     * and setter; it is written by a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread; once set, cancelled is never cleared in this instance, so later
     * loads, and expands that have a current playlist, report a cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_Service_PlaylistManager()
    {
        // The string names the worker thread; status starts as UNKNOWN in memory only, and nothing
        // is persisted until the first setStatus.
        super("Audioplayer_1597233558_8277fb4e8b_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    private void sendPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(PARAM_IN_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries status.name(), so setStatus must come first, as it does at every call here; the file
     * name and playlist id are added only when non-null.
     */
    private void sendError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(PARAM_OUT_STATUS, status.name());
        if(fileName != null)
        {
            intent.putExtra(PARAM_IN_FILENAME, fileName);
        }
        if(playlistId != null)
        {
            intent.putExtra(PARAM_OUT_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this
        // loader cancelled while start or read runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is sampled before start, so time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.start(this, fileName);
                // If the loader was cancelled or is still busy, null comes back with the status
                // left at LOADING.
                if ((!loader.isCancelled()) && (!loader.isBusy()))
                {
                    long age = now - loader.timestamp;
                    // A negative age means a timestamp in the future and counts as stale too.
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
                    // 90000000, so the status is STALE and null is returned.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // A missing file gives NOT_FOUND and any other IOException gives ERROR_LOADING;
                // either way null is returned and the status ends up in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // A max age of 0 disables the staleness check when loading.
    static Intent createLoadIntent(Context context, String fileName)
    {
        // Builds an explicit LOAD intent aimed at this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(PARAM_IN_FILENAME, fileName);
        intent.putExtra(PARAM_IN_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist or a null or empty file name skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onStartCommand flag this saver as CANCELLED, while
            // onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            }
            catch(IOException ioexception)
            {
                // An IOException is only logged and then reaches the ERROR_SAVING path.
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. The value is written only by writeStatus through name(), so
        // valueOf maps it back to the same constant; without the key the result stays UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if ((sharedPreferences != null) && (sharedPreferences.contains(KEY_STATUS)))
        {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds sendError and the not-loaded broadcast, while the persisted copy feeds
        // the static queries, so both change together.
        status = newStatus;
        writeStatus(KEY_STATUS, newStatus);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns PREFS_NAME, the name passed to getSharedPreferences here.
     */
    public static String getPrefsName()
    {
        return PREFS_NAME;
    }

    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status, so they work without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this local manager, so only receivers in the
        // same app process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone; otherwise an active or expanding
        // loader is marked CANCELLED before the service goes away.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && ((loader.isActive()) || (loader.isExpanding()))) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) &&
                ((expander.isRunning()) || (expander.isDone()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the file name is checked, so a null or empty name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(PARAM_IN_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading because a cancel can arrive from onStartCommand while
                    // loadPlaylist runs; the expander check also catches a cancel left from an
                    // earlier expand in this instance.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Only a successfully loaded playlist replaces currentPlaylist; stale
                            // or failed loads leave the previous one in place.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(PARAM_IN_FILENAME, filename);
                            loadedIntent.putExtra(PARAM_OUT_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // Without a playlist or a cancel, NOT_LOADED carries the status loadPlaylist
                    // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(PARAM_OUT_STATUS, status.name());
                    notLoadedIntent.putExtra(PARAM_IN_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or setCurrentPlaylist; with none
                // the request ends as ERROR_EXPANDING with no file name or id.
                Playlist sourcePlaylist = currentPlaylist;
                boolean saveAfterExpanding = false;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // Each extra is the resource id of a string array read below; 0 is used when an
                // extra is absent.
                int idx = intent.getIntExtra(PARAM_IN_FILES_RES_ID, 0);
                int idt = intent.getIntExtra(PARAM_IN_TITLES_RES_ID, 0);
                int idd = intent.getIntExtra(PARAM_IN_DESCRIPTIONS_RES_ID, 0);
                int idty = intent.getIntExtra(PARAM_IN_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PARAM_IN_FILENAME);
                // A null file name passes this check, so with the flag set savePlaylist is still
                // called and reports ERROR_SAVING.
                if ((!"".equals(filename)) && (intent.getBooleanExtra(PARAM_IN_SAVE_AFTER_EXPANDING, false))) {
                    saveAfterExpanding = true;
                }
                Playlist playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it during
                        // build.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(idx);
                            String[] titles = resources.getStringArray(idt);
                            String[] descriptions = resources.getStringArray(idd);
                            String[] trackTypes = resources.getStringArray(idty);
                            Playlist.PlaylistExpander currentExpander = expander;
                            // The expander starts from the source playlist's files, descriptions,
                            // titles and track types, then gets the four resource arrays through
                            // setSources before build produces the result.
                            currentExpander.files = sourcePlaylist.files;
                            currentExpander.descriptions = sourcePlaylist.descriptions;
                            currentExpander.titles = sourcePlaylist.titles;
                            currentExpander.trackTypes = sourcePlaylist.trackTypes;
                            playlist = currentExpander.setSources(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that lands during build wins over a built playlist, which is then
                // discarded.
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                // Status becomes EXPANDED and AudioService is told before currentPlaylist is
                // replaced and the broadcast is sent; any save runs only after that broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                expandedIntent.putExtra(PARAM_OUT_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // SAVING is stored before savePlaylist checks its arguments, which turns it into
                // ERROR_SAVING for a null playlist or a null or empty name.
                savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_IN_FILENAME));
                return;
            }
            // Cancelling is handled in onStartCommand
            ACTION_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here on the main thread because onHandleIntent takes intents one at a
        // time; flagging the live loader and expander lets the request in progress see the cancel.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy and its own cancellation checks; the cancel
            // intent still goes to super and is later ignored by onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
