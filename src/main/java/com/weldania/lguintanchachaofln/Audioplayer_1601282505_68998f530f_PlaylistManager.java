/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: a load reads a
 * saved playlist and checks its age, an expand fills the current playlist with tracks from
 * string-array resources, and a save writes the current playlist to a file. The cancel intent is
 * handled in onStartCommand on the main thread, so it can stop a load or expand that is already
 * running. Each step records its status in a volatile field and in SharedPreferences, so the
 * static queries can read it from other components. Results go out as local broadcasts, and the
 * loaded or expanded playlist is kept in the static currentPlaylist, which expand and save then
 * read.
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
 * Loads, saves and expands playlists in a background thread
 */
public class Audioplayer_1601282505_68998f530f_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
	 * expand and save work only on this value, so one of them needs a prior load or
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * An instance field, so once set it stays set until this service instance is destroyed.
	 */
	private volatile boolean cancelled;
	
	/**
	 * getPrefix is a static method returning a constant, so calling it here during static
	 * initialization is fine.
	 */
	private final static String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	final static String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";
	final static String PREF_STATUS = "STATUS";
	private final static String PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1601282505_68998f530f.PlaylistManager";
	
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Starts as UNKNOWN for each new instance; broadcastError and PLAYLIST_NOT_LOADED send this
	 * field, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	private final static String ACTION_PREFIX = getPrefix() + "action.";
	final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	// MUST BE STARTED AS A SERVICE VIA INTENT (TO SET cancelled STATE)
	final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public Audioplayer_1601282505_68998f530f_PlaylistManager() {
        super("Audioplayer_1601282505_68998f530f_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a playlist of any age, unlike onHandleIntent's
     * one-day default when the extra is absent.
     */
    static Intent createLoadIntent(final Context c, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1601282505_68998f530f_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }
    
    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or reported as
     * failed by the loader. A cancel leaves the status as the caller set it; a reported failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
    	Playlist result = null;
    	// Kept in the field so a cancel from onStartCommand or onDestroy can mark this load
    	// CANCELLED while it runs.
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasError()) {
					// Example: timestamp 1,000 and now 90,000,000 give an age of 89,999,000, which
					// is over a max of 86,400,000, so the result is STALE. A timestamp after now
					// gives a negative age, which is also STALE.
					final long age = now - loader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it in
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}			
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }
    
    /**
     * Reads the stored value, so it works from any context even when the service is not running;
     * it returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
    	return result;
    }
    
    public static String getPrefix() {
    	return "com.weldania.lguintanchachaofln.Audioplayer_1601282505_68998f530f.PlaylistManager.";
    }
    
    /**
     * Gives ACTION_EXPAND and ACTION_SAVE a playlist to work on without loading one.
     */
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
     * an error broadcast, as an IOException during the write does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {    	
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, but onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) 
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    /**
     * The field serves this instance's broadcasts and the preference serves the static queries;
     * commit() writes synchronously, so a query right after sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	putStatus(PREF_STATUS, s);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);    	
    }
    
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so each caller calls setStatus first to report why
	 * it failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress may finish; only a pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the extras are read, so isLoading is true for the whole request.
				setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// defaults to one day
		    	long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		    	Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMs);
		    		// A cancel can show up as the flag, the loader's state or an expander
		    		// cancelled earlier in this instance; any of them turns even a loaded playlist
		    		// into CANCELLED_LOADING.
		    		if (!cancelled && ((loader == null) || !loader.isCancelled()) 
		    				&& ((expander == null) || !expander.isCancelled())) {
		    			if (playlist != null) {
		    				if (playlist != null) {
		    					final Intent intent1 = new Intent();
		    					intent1.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
		    					intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
		    					intent1.putExtra(EXTRA_FILENAME, filename);
		    					intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    					// SEND LOCAL BROADCAST
		    					broadcastManager.sendBroadcast(intent1);
		    				}
		    			}
		    			else {
		        			Intent intent1 = new Intent();
		        			intent1.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
		        			intent1.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
		        			intent1.putExtra(EXTRA_STATUS, status.name());
		        			intent1.putExtra(EXTRA_FILENAME, filename);
		        			broadcastManager.sendBroadcast(intent1);
		    			}    			
		    		} 
		    		else {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		}
		    	}
		    	else {
		    		// Reached when the filename extra is missing or empty.
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
	    	}
			else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	boolean saveAfterExpanding = false;
		    	Playlist emptyPlaylist = currentPlaylist;
		    	Playlist expandedPlaylist = null;
		    	String filename = null;
		    	
		    	// With no current playlist, expand fails as ERROR_EXPANDING with neither filename
		    	// nor id.
		    	if (emptyPlaylist != null) {
		    		String emptyPlaylistId = emptyPlaylist.id;
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null filename passes this test; savePlaylist then rejects it as
			    	// ERROR_SAVING.
			    	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	// Catches a cancel that arrived before this intent started.
			    	if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, emptyPlaylist.id);
		    			return;
			    	}
			    	else {
			    		if (emptyPlaylist != null) {
	    					final Resources resources= getResources();
					    	if (resources != null) {
					    		// Stored in the field so a cancel during addTracks can reach it;
					    		// the id and title come from the playlist being expanded, and the
					    		// other metadata is copied below.
					    		expander = new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.title);
					        	if (expander != null)
					        	{
					        		String[] files = resources.getStringArray(filesResId);
					        		String[] titles = resources.getStringArray(titlesResId);
					        		String[] descriptions = resources.getStringArray(descriptionsResId);
					        		String[] trackTypes = resources.getStringArray(trackTypesResId);
					        		expander.author = emptyPlaylist.author;
					        		expander.description = emptyPlaylist.description;
					        		expander.imageUrl = emptyPlaylist.imageUrl;
					        		expander.category = emptyPlaylist.category;
					        		final Playlist.PlaylistExpander expanded = expander.addTracks(files, titles, descriptions, trackTypes);
					        		expandedPlaylist = expanded.build();	
					        	}
					    	}
			    		}
			    	}
			    	// Checked after build, so an expansion cancelled mid-way is thrown away even
			    	// if a playlist was built.
			    	if ((expander != null) && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, emptyPlaylistId);
			    	}
			    	else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist is replaced below, before
						// the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
			    		if (expandedPlaylist != null) {
	    					final Intent intent1 = new Intent();
	    					intent1.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	    					intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
	    					intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    					// SEND LOCAL BROADCAST
	    					broadcastManager.sendBroadcast(intent1);
			    		}
			    		// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
			    		// SAVING, then SAVED or ERROR_SAVING.
			    		if (saveAfterExpanding) {
			    			savePlaylist(expandedPlaylist, filename);
			    		}
			    	}
			    	else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, emptyPlaylistId);
			    	}
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null currentPlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service makes onDestroy cancel whatever is still pending; the
				// cancel intent is still queued by super and does nothing in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
