/*
 * Runs playlist jobs (load from a file, expand with tracks from resource arrays, save to a file,
 * cancel) on the IntentService worker thread and reports each result through broadcastManager.
 * Callers start it with ACTION_* intents carrying EXTRA_* values, and receivers match the
 * BROADCAST_ACTION_* names. Every job step records a PlaylistStatus both in the volatile status
 * field and in shared preferences, so static helpers such as isLoadingOrExpanding can query
 * progress without the service instance. The static currentPlaylist links the jobs: a load or
 * expand replaces it, and expand and save read it, so an expand or save needs an earlier
 * successful load.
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

public class Audioplayer_1601282564_8dee4d5a66_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names; extra keys use EXTRA_PREFIX, which is a different
     * string.
     */
    private static final String ACTION_PREFIX =
        "com.weldania.lguintanchachaofln.Audioplayer_1601282564_8dee4d5a66.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
        "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + 
        "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX +
        "ERROR";
    /**
     * Set in onCreate; every broadcast helper depends on it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by load and save, and read on the main thread by onStartCommand
     * and onDestroy to cancel it; volatile so the main thread sees the latest loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent on the main thread and polled by the worker-thread jobs.
     */
    private volatile boolean cancelled;
    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives one service instance and is shared with package callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Reports a successful write and carries the target filename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();    
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.a(intent);    
    }        
    /**
     * The status name tells receivers which failure or cancel happened; the filename and playlist
     * id are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(intent);
    }                
    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }
    /**
     * Reads the copy written by persistStatus, so it works from any ContextWrapper without a
     * service instance; it returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;                
        SharedPreferences pref =
            wrapper.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1601282564_8dee4d5a66.PlaylistManager",
                                         0);
        
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * commit writes synchronously, so a getStatus call made right after setStatus returns already
     * sees the new value.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1601282564_8dee4d5a66.PlaylistManager",
                                                       0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. All but a
     * cancel set a status here; after a cancel the caller's LOADING status stays.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;        
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                loader.read(this, filename);
                
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {                
                    // With maxage 86400000 and a timestamp two hours old, age is 7200000 and the
                    // file is FRESH. A timestamp one minute ahead gives age -60000, which is
                    // STALE. With maxage 0, as createLoadIntent sends, the age is never checked.
                    long age = now - loader.timestamp;

                    // A positive maxage rejects files that are older or dated in the future
                    if (maxage <= 0 || (age >= 0 && age <= maxage)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent stores the playlist in currentPlaylist, so
                        // this callback cannot rely on getCurrentPlaylist yet.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, when the filename
     * is null or empty, or when the write throws. Otherwise it ends in SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the field so onStartCommand and onDestroy see the current job.
            // onDestroy leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            
        }    
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }        
    }
    /**
     * Sends a max age of 0, so the loaded file is accepted at any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                                   Audioplayer_1601282564_8dee4d5a66_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
                
        return intent;
    }
    /**
     * These checks read the stored status, so their answer is only as recent as the last setStatus
     * call.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }                
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }                
    public Audioplayer_1601282564_8dee4d5a66_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audioplayer_1601282564_8dee4d5a66_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below, so it is queued and later
                // reaches onHandleIntent, which does nothing with it.
                stopSelf();
            }                
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is cancelled, unless the status is SAVING;
        // during a save the write is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && 
            (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {       
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit is 86400000 ms (24 hours); createLoadIntent
                // sends 0, which turns the age check off.
                final long maxage = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L);
                
                if (filename != null && !"".equals(filename)) {
                        final Playlist playlist = loadPlaylist(filename, maxage);
                        
                        // A job counts as cancelled when the cancel flag is set, when the loader
                        // reports CANCELLED, or when the expander field reports cancelled. The
                        // expander field keeps its value from an earlier expand job.
                        if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                            
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename, null);
                                            } else if (playlist != null) {
                                                if (playlist != null) {
                                                    Intent broadcastIntent = new Intent();
                                    
                                                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    // Stored before the broadcast, so a receiver can
                                                    // call getCurrentPlaylist and get this playlist.
                                                    Audioplayer_1601282564_8dee4d5a66_PlaylistManager.currentPlaylist = playlist;
                                                    broadcastIntent.putExtra(EXTRA_FILENAME,
                                                                             filename);
                                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    
                                                    broadcastManager.a(broadcastIntent);    
                                                }
                                            } else {
                                                // The status put in EXTRA_STATUS gives the reason
                                                // loadPlaylist set, such as NOT_FOUND, STALE or
                                                // ERROR_LOADING.
                                                Intent broadcastIntent = new Intent();
                                                
                                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                    
                                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                                                         filename);
                                                broadcastManager.a(broadcastIntent);                    
                                            }
                                        } else {
                                            // A null or empty filename is refused without reading
                                            // anything.
                                            setStatus(PlaylistStatus.ERROR_LOADING);
                                            broadcastError(filename, null);
                                        }    
                
                                    } else if (ACTION_EXPAND.equals(action)) {
                                        setStatus(PlaylistStatus.EXPANDING);
                                        
                                        // Expanding works on the playlist left by a load or an
                                        // earlier expand; when there is none, the job ends in
                                        // ERROR_EXPANDING with neither filename nor id.
                                        Playlist playlist = Audioplayer_1601282564_8dee4d5a66_PlaylistManager.currentPlaylist;
                
                                        if (playlist != null) {
                                            String playlistId = playlist.id;
                                            Playlist expandedPlaylist = null;
                                            // Precondition: each of the four extras must name a
                                            // string-array resource. The default 0 names no
                                            // resource, and getStringArray throws
                                            // Resources.NotFoundException for it, which is not
                                            // caught here.
                                            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                            String filename = intent.getStringExtra(EXTRA_FILENAME);
                                            // A save is asked for only when the flag is true and
                                            // the filename is not empty; savePlaylist checks the
                                            // filename again.
                                            boolean save = !"".equals(filename) &&
                                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                                            // The cancel flag is checked once, before the work
                                            // starts; a cancel that arrives later reaches only the
                                            // expander.
                                            if (cancelled) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlist.id);
                                                return;
                                            } else if (playlist != null) {
                                                Resources resources = getResources();
                                                if (resources != null) {
                                                    // The new builder keeps the id and name of the
                                                    // current playlist, so receivers can match the
                                                    // result by id.
                                                    expander = new Playlist.PlaylistExpander(playlist.id,
                                                                                             playlist.name);
                                                    if (expander != null) {
                                                        String[] files = resources.getStringArray(filesResId);
                                                        String[] titles = resources.getStringArray(titlesResId);
                                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    
                                                        // Copies the playlist-level details so the expanded
                                                        // playlist keeps them.
                                                        expander.author = playlist.author;
                                                        expander.description = playlist.description;
                                                        expander.genre = playlist.genre;
                                                        expander.artwork = playlist.artwork;
                                                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                                    }
                                                }                        
                                            }
                
                                            // Checked after build, so a cancel that came during
                                            // addTracks is reported as cancelled, even if a
                                            // playlist was built.
                                            if (expander != null && expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlistId);
                                            } else if (expandedPlaylist != null) {
                                                setStatus(PlaylistStatus.EXPANDED);
                                                // Called before currentPlaylist is replaced, as in
                                                // the load path.
                                                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                                                if (expandedPlaylist != null) {
                                                    Intent broadcastIntent = new Intent();
                                    
                                                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    // Replaces the shared playlist, so a later
                                                    // ACTION_SAVE writes the expanded version.
                                                    Audioplayer_1601282564_8dee4d5a66_PlaylistManager.currentPlaylist = expandedPlaylist;
                                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    
                                                    broadcastManager.a(broadcastIntent);    
                                                }
                
                                                // Runs on the same worker thread, so the status goes
                                                // from EXPANDED through SAVING to SAVED or
                                                // ERROR_SAVING before the next queued intent starts.
                                                if (save) {
                                                    savePlaylist(expandedPlaylist, filename);
                                                }  
                                            } else {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, playlistId);
                                            }                                      
                                        } else {
                                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                                            broadcastError(null, null);
                                        }
                                    } else if (ACTION_SAVE.equals(action)) {
                                        // Set before savePlaylist checks its arguments, so
                                        // onDestroy sees SAVING and leaves the writer alone.
                                        setStatus(PlaylistStatus.SAVING);                                   
                                        savePlaylist(Audioplayer_1601282564_8dee4d5a66_PlaylistManager.currentPlaylist,
                                                     intent.getStringExtra(EXTRA_FILENAME));
                                    } else if (ACTION_CANCEL.equals(action)) {
                                        // Cancellation is handled in onStartCommand
                                    }
                                }
            }    
}
