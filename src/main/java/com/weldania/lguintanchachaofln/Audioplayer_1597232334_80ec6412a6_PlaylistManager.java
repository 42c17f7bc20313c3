/*
 * Runs playlist work as an IntentService: it loads a playlist from a file, expands it with tracks
 * taken from string-array resources, and saves it back to a file, one queued intent at a time on
 * the worker thread. Each step records its progress with setStatus, which keeps the status in a
 * field and in private SharedPreferences, and each outcome is handed to localBroadcastManager as
 * an intent. The static sharedPlaylist holds the current playlist. A successful load or expand
 * replaces it, and EXPAND and SAVE read it, so a load has to come first. A CANCEL intent is acted
 * on at once in onStartCommand, while a load or expand may still be running on the worker thread.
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

public class Audioplayer_1597232334_80ec6412a6_PlaylistManager extends IntentService 
{		
	/**
	 * Static, so a playlist loaded by one instance of the service is still there for a later
	 * EXPAND or SAVE in the same process.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing shown resets it, so once set it stays true for every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	
	/**
	 * One loader field serves both loading and saving, and each load or save replaces it. It lives
	 * in a field so that CANCEL and onDestroy can reach the loader while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	
	/**
	 * Mirrors the last value passed to setStatus. The failure broadcasts copy it, and onDestroy
	 * checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;


	@Override
	public void onCreate() 
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{		
		// While a save is in progress the loader is not marked cancelled, so the save can finish.
		// The expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {loader.state = Playlist.PlaylistLoader.State.CANCELLED;}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {expander.cancel();}
		super.onDestroy();
	}

	@Override 
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a load or expand
		// that is already running.
		if (intent != null)
		{
	        final String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) 
	        {
	        	cancelled = true;
	        	if (loader != null) {loader.state = Playlist.PlaylistLoader.State.CANCELLED;}
	        	if (expander != null) {expander.cancel();}
	            stopSelf();                         
	        }
		}
        // The CANCEL intent is still queued by super. onHandleIntent later receives it and does
        // nothing with it.
        return super.onStartCommand(intent,flags,startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is written before the filename is checked, so isLoadingOrExpanding
				// reports true as soon as the intent is handled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);  // Reload file unless it was last loaded less than a day ago.
				// A null or empty filename ends the request with ERROR_LOADING and an error
				// broadcast that carries no playlist ID.
				if ((filename == null) || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);        	
					// Any cancellation flag outranks the result, so even a loaded playlist is
					// dropped. An expander cancelled during an earlier EXPAND also leads to
					// CANCELLED_LOADING here.
					if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename,playlist);
						}
						else
						{
							// The not-loaded broadcast carries whatever status loadPlaylist left:
							// NOT_FOUND, STALE or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken because broadcastPlaylistExpanded replaces sharedPlaylist,
				// and the source playlist is still needed afterwards.
				final Playlist holdplaylist = sharedPlaylist;
				if (holdplaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				else
				{
					final String holdplaylistID = holdplaylist.id;
					// A resource ID missing from the intent defaults to 0, which getStringArray in
					// expandPlaylist cannot resolve.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);					
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is ruled out here. A null filename still passes when
					// the flag is set, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);					
					Playlist expandedPlaylist = null;
					// A cancel that arrives before expansion starts skips the expansion, so
					// expandedPlaylist stays null.
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,holdplaylistID);
					}
					else
					{
						expandedPlaylist = expandPlaylist(holdplaylist,filesResID,titlesResID,descriptionsResID,trackTypesResID);
					}
					// Checked after expandPlaylist returns, so a playlist built by an expander
					// that was cancelled midway is discarded.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,holdplaylistID);
					}
					else if (expandedPlaylist != null)
					{
						// AudioService is told about the expanded playlist. The broadcast then swaps
						// sharedPlaylist to the expanded one, and only then is it saved.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(holdplaylist,expandedPlaylist);
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist,filename);
						}
					}
					else if (false == cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,holdplaylistID);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds now. When no playlist has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				; // Nothing to do here.
			}          
		}
	}

	/**
	 * Builds a new playlist with the source playlist's ID, title and metadata, plus one track set
	 * taken from the four string arrays. It returns null when the playlist or the resources are
	 * null.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID) 
	{
    	Playlist expandedPlaylist = null;
    	
        Resources resources = getResources();
        
	    if ((playlist != null) && (resources != null))
		{
		   // Stored in the field before expansion starts, so a CANCEL or onDestroy during expand()
		   // can call cancel() on it.
		   expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
			
	        if (expander != null)
	        {
	           	String[] files = resources.getStringArray(filesResID);
	        	String[] titles = resources.getStringArray(titlesResID);
	        	String[] descriptions = resources.getStringArray(descriptionsResID);
	        	String[] trackTypes = resources.getStringArray(trackTypesResID);
	        	
	        	expander.author = playlist.author;
	        	expander.category = playlist.category;
	        	expander.description = playlist.description;
	        	expander.artwork = playlist.artwork;
	        	
	        	expandedPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
	        }
		}	    
		
		return expandedPlaylist;		        
	}	
	
	/**
	 * Returns null unless the file loads and is young enough. Age is now minus loadedAtMillis.
	 * With maxAge 86400000, a file loaded 3600000 ms ago is FRESH. A negative age, meaning
	 * loadedAtMillis is later than now, counts as STALE. A maxAge of 0 or less accepts any age. A
	 * cancelled loader leaves the status at LOADING. A failed loader sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{			            
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();		
		if (loader != null) 
		{			
			try 
			{
				// Taken before load() runs, so the age compared with maxAge is measured from the
				// start of this call.
				final long now = System.currentTimeMillis();
				loader.load(this,filename);
				if ((false == loader.isCancelled()) && (false == loader.hasError()))
				{
					final long isReloadRequired = (now - loader.loadedAtMillis);				
					if (maxAgeMillisecs <= 0 || ((isReloadRequired >= 0) && (isReloadRequired <= maxAgeMillisecs)))
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			   			// AudioService is told about the playlist before onHandleIntent broadcasts
			   			// it.
			   			AudioService.notifyPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (false == loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader and writes it to filename. It reports SAVED and a saved
	 * broadcast, or ERROR_SAVING and an error broadcast for a null playlist, a null or empty
	 * filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field while the status is SAVING. That state keeps
			// onDestroy from marking it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) 	
			{
				return;
			}
			else
			{
				try 
				{
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}		
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the stored value agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS,status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
        	final SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) 
        	{
        		editor.putString(key, status.name());
        		// commit writes synchronously, so the new status is readable through readStatus as
        		// soon as setStatus returns.
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(STATUS)))
        {
        	status = PlaylistStatus.valueOf(preferences.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
 
	/**
	 * The isX helpers read the stored status, not the field, so they work from any component that
	 * has a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING); 
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * Builds an explicit intent that names this class, with the LOAD action and the filename.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD,null,context,Audioplayer_1597232334_80ec6412a6_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Force reload of file on every load.
		return intent;
	}
	
	/**
	 * sharedPlaylist is set before the intent reaches localBroadcastManager, so a receiver that
	 * calls getSharedPlaylist sees the new playlist. The intent itself carries only the filename
	 * and the ID.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();  
			intent.setAction(ACTION_PLAYLIST_LOADED);  
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename); 
			intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);  
			localBroadcastManager.a(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
			Intent intent = new Intent();  
			intent.setAction(ACTION_PLAYLIST_NOT_LOADED);  
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status name tells receivers why nothing loaded.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename); 
			localBroadcastManager.a(intent);
	}
	/**
	 * Replaces sharedPlaylist with the expanded playlist before the intent is handed on. Only the
	 * new playlist's ID goes into the intent.
	 */
	private void broadcastPlaylistExpanded(Playlist sourcePlaylist, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();  
			intent.setAction(ACTION_PLAYLIST_EXPANDED);  
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
			localBroadcastManager.a(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();  
		intent.setAction(ACTION_PLAYLIST_SAVED);  
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename); 
		localBroadcastManager.a(intent);
	}
 
	/**
	 * The status is always included. The filename and playlist ID are added only when they are
	 * non-null, so receivers must allow for either extra to be absent.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();  
		intent.setAction(ACTION_ERROR);  
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename); 
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.a(intent);
	}

	/**
	 * Actions and the preferences file name use the long PREFIX, while the extras use the shorter
	 * EXTRA_PREFIX. PREFS_NAME is PREFIX without its trailing dot.
	 */
	private static final String PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597232334_80ec6412a6.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.";
	private static final String PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597232334_80ec6412a6.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = PREFIX+"action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";	
	/**
	 * A plain key, unprefixed because it lives inside the service's own preferences file.
	 */
	private static final String STATUS = "STATUS";

	public static final String ACTION_ERROR = PREFIX+"broadcast.ERROR";	
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";	
	public static final String ACTION_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";	
	public static final String ACTION_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";	
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";	
	
	public Audioplayer_1597232334_80ec6412a6_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1597232334_80ec6412a6_PlaylistManager");
	}
}
