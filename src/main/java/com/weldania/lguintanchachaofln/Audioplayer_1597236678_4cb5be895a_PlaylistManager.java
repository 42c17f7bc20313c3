/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, keeps
 * the resulting playlist in a static field shared across the app, and reports each outcome as a
 * local broadcast. Each step records a PlaylistStatus both in the volatile status field and in
 * shared preferences, so other components can poll it through getStatus and the is* helpers
 * without binding to the service. A load sets currentPlaylist only when the file is fresh. An
 * expand reads currentPlaylist, builds a fuller playlist from string-array resources, hands it to
 * AudioService and then replaces currentPlaylist with it. A save writes whatever currentPlaylist
 * holds. Cancel requests skip the queue and set flags that the running job checks.
 */
package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.weldania.lguintanchachaofln.Playlist.PlaylistExpander;
import com.weldania.lguintanchachaofln.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597236678_4cb5be895a_PlaylistManager extends IntentService {
	/** Prefix shared by the intent actions and broadcasts of this class. */	
    private static final String PLAYLIST_ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597236678_4cb5be895a.PlaylistManager.";
	/** Intent action. Loads a playlist. Required extras: FILENAME. Optional extras: MAX_AGE_MILLISECS */
	public static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
    /** Intent action. Expands an already loaded playlist. Extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID. Optional extras: FILENAME, SAVE_AFTER_EXPANDING */
    public static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    /** Intent action. Saves the current playlist. Required extras: FILENAME */
    public static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
    /** Intent action. Cancels a load and/or expand operation */
    public static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";
    /** Intent action name that broadcasts the status of the PlaylistManager. Optional extras: FILENAME, PLAYLIST_ID */
    public static final String BROADCAST_ERROR = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Intent extra key with the filename. */
	public static final String PARAM_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
	/** Intent extra key with the status. */
	public static final String PARAM_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    /** Intent extra key used when loading a playlist. Optional, defaults to {1000 * 60 * 60 * 24} (1 day). */
    public static final String PARAM_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Intent extra key used for expanding a loaded playlist. */
    public static final String PARAM_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    /** Intent extra key used for expanding a loaded playlist. */
    public static final String PARAM_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    /** Intent extra key used for expanding a loaded playlist. */
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Intent extra key used for expanding a loaded playlist. */
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Intent extra key used for expanding a loaded playlist. Optional */
	public static final String PARAM_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent extra key with the id of the loaded or expanded playlist. */
	public static final String PARAM_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
    /** Preferences file used to persist the playlist status */
    public static final String PLAYLIST_MANAGER_PREFS = "com.weldania.lguintanchachaofln.Audioplayer_1597236678_4cb5be895a.PlaylistManager";	
					
    /**
     * Set in onCreate; every broadcast method passes its intent to it, so no broadcast can be made
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;		
    /**
     * Static, so it outlives each service instance. It is written by the loaded and expanded
     * broadcasts and by setCurrentPlaylist, and read by expand, save and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;	
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker, and they read status, loader, expander and cancelled across those
     * threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load, or the one built in savePlaylist, so during SAVING this
     * field is the saver; cancel and destroy leave it alone in that state.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL; checked before expanding and after loading.
     */
    private volatile boolean cancelled;

    /** Method which allows fellow users of the PlaylistManager class to construct the 
     * Intent in a way that meets the conventions of this class (e.g. reusing the 'extra' keys
     * or indeed the process of creating the Intent). 
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597236678_4cb5be895a_PlaylistManager.class);
    	intent.putExtra(PARAM_FILENAME, fileName);
    	// A max age of 0 is read by loadPlaylist as no limit, so a load built here accepts a file
    	// of any age instead of the one-day default.
    	intent.putExtra(Audioplayer_1597236678_4cb5be895a_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0L);
    	return(intent);
    }
    
    /** Returns the (existing) static (i.e. application-wide) Playlist or null if it is not there. */
    static Playlist getCurrentPlaylist() {
    	return(currentPlaylist);
    }

    /** Return the persisted status of a PlaylistManager operation. */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same file and key that saveStatus writes, so it returns whatever the last
        // setStatus stored, from any component's context.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if (prefs != null) {
        	// A missing key leaves the result at UNKNOWN.
        	if (prefs.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }    	
        return(status);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * These read the persisted value, not the service's field, so they work without a reference to
     * the running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /** Returns the (package) Intent action prefix for this class. */
    public static String getActionPrefix() {
    	return(PLAYLIST_ACTION_PREFIX);
    }
    
    /** Package-private setter. */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }

    public Audioplayer_1597236678_4cb5be895a_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1597236678_4cb5be895a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps the broadcasts inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this); 
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job the
        // worker is running now instead of waiting behind it.
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		// During SAVING the loader field holds the saver from savePlaylist, which is left
        		// to finish.
        		if (loader != null && status != PlaylistStatus.SAVING) {
        			loader.state = PlaylistLoader.LoaderState.CANCELLED; 
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
        	}
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // its action, so it does nothing there.
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy() {
    	// Same rule as in onStartCommand: a loader that is saving is not marked cancelled. Only
    	// loaders and expanders that are running or pending are cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isRunning() || loader.isPending())) {
    			loader.state = PlaylistLoader.LoaderState.CANCELLED; 
    		}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so the is* helpers see the job as soon as it starts.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, before any file
                // access.
                if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);             	
                } else {
	                // Returns null when the file is stale, missing, failed or cancelled, and the
	                // status set inside tells which.
	                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // if cancelled, dont post the results
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		// Any of the three cancel signals wins over a loaded playlist:
	            		// currentPlaylist stays unchanged and only an error broadcast carrying
	            		// CANCELLED_LOADING goes out.
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                } else if (playlist != null) {                
	                	// The status is already FRESH from loadPlaylist; this sets currentPlaylist
	                	// and broadcasts the playlist id.
	                	broadcastPlaylistLoaded(filename, playlist);
	                } else {
	                	// The status left by loadPlaylist, such as STALE, NOT_FOUND or
	                	// ERROR_LOADING, goes into the broadcast's status extra, so receivers
	                	// learn why nothing was loaded.
	                	broadcastPlaylistNotLoaded(filename);
	                }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local so the rest of the job works on one playlist even if
            	// currentPlaylist is reassigned meanwhile.
            	final Playlist compressedPlaylist = currentPlaylist;
            	if (compressedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            	final String compressedPlaylistId = compressedPlaylist.id;
                // A missing extra defaults to 0, which is not a valid resource id, and
                // getStringArray is called with each of the four, so all four must be supplied.
                final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // Example: filename "" gives false whatever the extra says. A null filename makes
                // !"".equals(null) true, so the boolean extra decides, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Checked before expanding, so a cancel that arrived while this intent was queued
                // skips the work.
                if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, compressedPlaylistId);
                	return;
                } else {
                	expandedPlaylist = expandCurrentPlaylist(compressedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                // An expander cancel wins over a built playlist, which is then dropped without
                // touching currentPlaylist.
                if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, compressedPlaylistId);
                } else if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService is told before the broadcast, so at this point currentPlaylist
            		// is still the compressed playlist; AudioService gets the expanded one.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
	                if (expandedPlaylist != null) {
	                	broadcastPlaylistExpanded(expandedPlaylist);
	                }                	
	                // Runs after the expanded broadcast, so the status moves from EXPANDED to
	                // SAVING and then to SAVED or ERROR_SAVING.
	                if (saveAfterExpanding) {
	                	savePlaylist(expandedPlaylist, filename);
	                }
                } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, compressedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist leads to ERROR_SAVING
                // inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails with ERROR_SAVING and nothing is
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);           
        } else {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in the shared loader field, which is why cancel and destroy leave the loader
        	// alone while the status is SAVING.
        	loader = new PlaylistLoader(playlist);
            if (loader != null) {
	            try {
	                loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	            } catch (final IOException e) {
	                e.printStackTrace();
	        		// An IOException maps to ERROR_SAVING and an error broadcast carrying the
	        		// filename.
	        		setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);           
	            }
            }
        }
    }
    

	/**
	 * Returns a playlist only when it is fresh. On cancel the status is left at LOADING; a failure
	 * sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it while it runs.
		loader = new PlaylistLoader();
        if (loader != null) {
            try {
            	// Captured before the load, so the age is measured from the start of the load and
            	// the time spent loading does not add to it.
            	final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);                
            	// A failed load reports through hasFailed, not an exception, so the status is set
            	// here and playlist stays null.
            	if (loader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	if (loader.isCancelled() || loader.hasFailed()) {
	            	// nothing to read, so do nothing else.
            	} else {
            		// Example with the one-day default of 86,400,000: a file saved 2 hours ago has
            		// an age of 7,200,000 and is FRESH. One saved 2 days ago has an age of
            		// 172,800,000 and is STALE. With a max age of 0, any age passes.
            		final long age = currentTime - loader.timestamp;
            		// stale if older than the maximum age or dated in the future
            		if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                		playlist = loader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		// AudioService is told before the loaded broadcast, and before
		        		// broadcastPlaylistLoaded sets currentPlaylist.
		        		AudioService.onPlaylistLoaded(playlist);
            		} else {
	        			setStatus(PlaylistStatus.STALE);
            		}
            	}	            
            } catch (final FileNotFoundException e) {
        		// FileNotFoundException has to be caught before its superclass IOException. A
        		// missing file maps to NOT_FOUND without a stack trace.
        		setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return(playlist);
	}

	private Playlist expandCurrentPlaylist(final Playlist compressedPlaylist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (compressedPlaylist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				// Kept in the field so a cancel from onStartCommand or onDestroy can reach it. Id
				// and name go to the constructor; the other copied fields are set before
				// withTracks.
				expander = new PlaylistExpander(compressedPlaylist.id, compressedPlaylist.name);
				if (expander != null) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
			        expander.description = compressedPlaylist.description;
			        expander.artwork = compressedPlaylist.artwork;
			        expander.category = compressedPlaylist.category;
			        expander.language = compressedPlaylist.language;
					final PlaylistExpander expanderWithFilesAndTitles = expander.withTracks(files, titles, descriptions, trackTypes);
					expandedPlaylist = expanderWithFilesAndTitles.build();
				}
			}
		}
		return(expandedPlaylist);
	}   
	
    private void broadcastPlaylistLoaded(final String filename, final Playlist newPlaylist) {
		final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the intent is handed over, so a receiver that calls getCurrentPlaylist sees
        // the new playlist.
        currentPlaylist = newPlaylist;
        localIntent.putExtra(PARAM_FILENAME, filename);
        localIntent.putExtra(PARAM_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.a(localIntent);    	
    }
    
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
		final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the compressed playlist that the expand started from.
        currentPlaylist = expandedPlaylist;
        localIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.a(localIntent);    	    	
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist left, so receivers can tell stale, missing and
        // failed files apart.
        localIntent.putExtra(PARAM_STATUS, status.name());
        localIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.a(localIntent);    	
    }

    private void broadcastPlaylistSaved(final String filename) {
		final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.a(localIntent);    	
    }

    private void broadcastError(final String filename, final String playlistId) {
		final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers always set the status before calling here, so this extra names the failure. Null
        // filename or id values are left out rather than stored as null extras.
        localIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
        	localIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(localIntent); 
    }    

    private void setStatus(final PlaylistStatus status) {
    	// The field serves this instance; the preferences serve getStatus in other components.
    	this.status = status;
    	saveStatus("STATUS", status);
	}
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if (prefs != null) {
        	final SharedPreferences.Editor editPrefs = prefs.edit();
	        if (editPrefs != null) {
	            editPrefs.putString(key, status.name());
	            // commit writes synchronously, so the status is stored before any broadcast that
	            // follows it goes out.
	            editPrefs.commit();
	        }
        }
    }

}
