/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by the intent
 * action. A load reads a file through a Playlist.PlaylistLoader and checks its age. An expand
 * rebuilds the current playlist from string-array resources with a Playlist.PlaylistExpander. A
 * save writes the current or freshly expanded playlist to a file. The last loaded or expanded
 * playlist is kept in a static field that other classes can share, and each status change is also
 * written to shared preferences, so the static query methods can read it without a service
 * instance. Cancel requests are caught in onStartCommand on the main thread, so they reach a
 * loader or expander that is still busy in onHandleIntent.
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

public class Audioplayer_1597227293_d014b4819c_PlaylistManager extends IntentService
{
    /**
     * Prefix for the action and broadcast names declared below; getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX = 
      "com.weldania.lguintanchachaofln.Audioplayer_1597227293_d014b4819c.PlaylistManager.";
    
    /**
     * Name of the preferences file that holds the persisted status under the key STATUS;
     * saveStatus writes it and getStatus reads it.
     */
    static final String SHARED_PREFERENCES = 
      "com.weldania.lguintanchachaofln.Audioplayer_1597227293_d014b4819c.PlaylistManager";
    /**
     * Set in onCreate; both broadcast helpers and the inline broadcasts depend on onCreate having
     * run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives a service instance: IntentService stops itself once its queue is
     * empty, and a later expand or save still finds the playlist left by an earlier load.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the latest load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel request; it is checked after a load returns and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    
    
    /**
     * Needs a non-empty EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional.
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    
    /**
     * Works on currentPlaylist, which must already be set; it takes the four resource-id extras
     * plus optional EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING.
     */
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    

    /**
     * Saves currentPlaylist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    
    static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    /**
     * Freshness limit for a load in milliseconds; zero or less accepts a playlist of any age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    

    /**
     * Each resource-id extra must name a string array; getIntExtra reads an absent one as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * An empty EXTRA_FILENAME turns this off. A null filename does not, and savePlaylist then
     * reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name in not-loaded and error broadcasts.
     */
    static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    
    /**
     * Loaded and expanded broadcasts carry EXTRA_PLAYLIST_ID. Loaded, not-loaded and saved
     * broadcasts carry EXTRA_FILENAME. Error broadcasts carry the status plus whichever of
     * filename and id is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * IntentService uses the name passed here to name its worker thread.
     */
    public Audioplayer_1597227293_d014b4819c_PlaylistManager() {
        super("Audioplayer_1597227293_d014b4819c_PlaylistManager");

    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
        // Stop any unfinished load or expansion; a running save is left alone
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            
            // The loader is cancelled by writing its state directly, the same way onStartCommand
            // does it.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    
    /**
     * Runs on the worker thread, one queued intent at a time. Each branch first sets a status, so
     * getStatus reflects the step in progress, and then reports the outcome through a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);
                    
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if the loader produced a playlist.
                    if (cancelled || 
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load; any failure
                            // keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                playlist.id);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING and no loader is
                    // created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever an earlier load or expansion left, possibly in a
                // previous service instance.
                final Playlist oldPlaylist = currentPlaylist;
                
                if (oldPlaylist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    Playlist expanded = null;
                
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = 
                        !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read, and the return skips the reporting below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        expanded = null;
                        return;
                    }
                    else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        
                        if (res != null) {
                            // The expander starts from the old playlist's id and name; the old
                            // description, album, artist and genre are copied onto it before
                            // expanding.
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            
                           

                            if (this.expander != null) {
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no resource.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] richTitles = res.getStringArray(titlesResId);
                                final String[] richDescriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                
                                this.expander.description = oldPlaylist.description;
                                this.expander.album = oldPlaylist.album;
                                this.expander.artist = oldPlaylist.artist;
                                this.expander.genre = oldPlaylist.genre;
                                
                                // A null result falls through to ERROR_EXPANDING below, unless the
                                // expander was cancelled.
                                expanded = this.expander.expand(
                                    files, richTitles, richDescriptions, trackTypeStrings).getResult();
                            }
                        }
                    }

                 
                    // A cancel during expansion wins over any result the expander returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the expanded playlist before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(expanded);
                        
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread, so queued requests wait
                            // for it. savePlaylist sets SAVING and then SAVED or ERROR_SAVING, and
                            // sends its own broadcast.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                }
                else {
                    // With no playlist loaded yet, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            
             
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself. With no current playlist or no filename
                // it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, 
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    
    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. A cancel
     * therefore takes effect while onHandleIntent is still busy with an earlier request, instead
     * of waiting its turn in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   
                }
                
                if (expander != null) {
                    expander.cancel();   
                }

                // stopSelf asks the service to stop; when it stops, onDestroy runs its own
                // cancellation checks.
                stopSelf();
            }
        }
        
        // The cancel intent is still passed to IntentService and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * Builds an explicit load intent with a max age of 0, so the stored playlist is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, 
            context, Audioplayer_1597227293_d014b4819c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
            0L);
        
        return intent;
    }
    
    
    /**
     * Returns null when the load is cancelled or fails, or the playlist is stale, missing or
     * unreadable. Status is set to match, except that a cancelled loader leaves it as
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        
        // A new loader for each load replaces the field, so a cancel request reaches the loader
        // now running.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before loading starts, so a slow load does not add to the
                // measured age.
                final long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    playlist = null;
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: with timestamp 1000, currentTime 5000 and max age 3000, oldness is
                    // 4000 and the result is STALE; a max age of 5000 would give FRESH. A negative
                    // oldness, from a timestamp later than now, is stale whenever the max age is
                    // positive.
                    final long oldness = currentTime - playlistStore.timestamp;
                    
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMilliseconds <= 0 || (oldness >= 0 && oldness <= maxAgeMilliseconds)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // whether the load was cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }



    /**
     * Reads the persisted status, so any context can query it without a running service; it
     * returns UNKNOWN when nothing has been stored. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
            SHARED_PREFERENCES, 0); 

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    
    /**
     * Keeps the in-memory status, which broadcasts read, in step with the persisted one, which
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    
    
    private void savePlaylist(Playlist playlist, String filename) 
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader and replaces playlistStore; onDestroy leaves this
            // loader alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            
            
            if (playlistStore == null) {
            	return;
            }
            
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the playlist or filename is missing, or when the write threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    /**
     * Errors always carry the current status name; filename and id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
            Audioplayer_1597227293_d014b4819c_PlaylistManager.SHARED_PREFERENCES, 0);
        
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes to disk before it returns. Every setStatus call here runs on the
                // worker thread, so the wait does not block the main thread.
                editor.commit();
            }
        }
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    /**
     * Replaces the playlist that the next expand or save will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
