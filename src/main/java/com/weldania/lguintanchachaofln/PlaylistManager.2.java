/*
 * Background service that loads, expands, saves and cancels playlists on its worker thread,
 * reporting each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can read progress from any context. A loaded or expanded playlist is kept in
 * a static field that later EXPAND and SAVE intents read, so a LOAD or setCurrentPlaylist must
 * come first; otherwise EXPAND reports ERROR_EXPANDING and SAVE reports ERROR_SAVING. CANCEL is
 * caught in onStartCommand on the main thread, which sets a flag and marks the current loader and
 * expander cancelled while the worker is still busy.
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

public class PlaylistManager extends IntentService
{
	/**
	 * Also the name of the shared-preferences file that holds the persisted status.
	 */
	public static final String ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597232270_cd472480a8.PlaylistManager";
	
	public static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager";
	
	public static final String BROADCAST_ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597232270_cd472480a8.PlaylistManager.broadcast";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
	
	/**
	 * One day: 1000*60*60*24 = 86,400,000 ms; the default age limit when a LOAD intent has no age
	 * extra.
	 */
	public static final int MAX_AGE_MILLISECONDS = 1000*60*60*24;
	
	/**
	 * Static, so it outlives one intent and one service instance within the process; EXPAND and
	 * SAVE both start from it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread,
	 * hence volatile, like the fields below.
	 */
	private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL in onStartCommand and checked by LOAD and EXPAND handling.
	 */
	private volatile boolean cancelled;
	
	public PlaylistManager()
	{
		super("Audioplayer_1597232270_cd472480a8_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no limit, so a playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only if the load neither failed nor was cancelled and its age is within
	 * the limit; otherwise returns null with status NOT_FOUND, STALE or ERROR_LOADING. Example:
	 * limit 86,400,000 and a timestamp two days old gives an age of 172,800,000, so STALE and
	 * null. A timestamp in the future gives a negative age, also STALE unless the limit is zero or
	 * less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled or failed load leaves playlist null; only a failed one changes the
				// status here, to ERROR_LOADING.
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long playlistAge = currentTime - loader.timestamp;
					
					// A maxAgeMillis of zero or less accepts a playlist of any age.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fieldSetNotFound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, or UNKNOWN if none was ever written; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		
		SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, reports ERROR_SAVING plus an error broadcast
	 * and writes nothing.
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename)
	{
		if (expandedPlaylist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader lets a CANCEL reach the save, though onDestroy leaves a loader
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(expandedPlaylist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field supplies EXTRA_STATUS in broadcasts; the preference is what the static status
	 * helpers read.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void putStatus(String name, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(name, value.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts for both isLoading and isSaving, as one EXPAND intent can go on to save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Includes the current status so receivers can tell a cancel from a failure; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * A save in progress is left to finish; otherwise a loading or saving loader and a running or
	 * pending expander are cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent in)
	{
		if (in != null)
		{
			String action = in.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = in.getStringExtra(EXTRA_FILENAME);
				// Missing extra means the one-day default; createLoadIntent always supplies 0.
				long maxAgeMillis = in.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECONDS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked before the result, because a cancelled load also returns null and
					// must report CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra tells receivers why nothing loaded, for example
						// NOT_FOUND or STALE.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Becomes the input for later EXPAND and SAVE intents.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = PlaylistManager.currentPlaylist;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException otherwise.
					int filesResourceId = in.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					int titlesResourceId = in.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					int descriptionsResourceId = in.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					int trackTypesResourceId = in.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = in.getStringExtra(EXTRA_FILENAME);
					
					// Saving needs the flag set and a non-empty name; a null filename passes this
					// check, but savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && in.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					// A CANCEL already received stops here, before any resources are read or an
					// expander is created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{	
						Resources resources = getResources();
						
						if (resources != null)
						{
							// Stored in the field so a CANCEL can reach it while the track list is
							// being built.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null)
							{
								String[] filenames = resources.getStringArray(filesResourceId);
								
								String[] titles = resources.getStringArray(titlesResourceId);
								
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								expander.description = playlist.description;
								
								expander.category = playlist.category;
								
								expander.author = playlist.author;
								
								expander.artwork = playlist.artwork;
								
								// Metadata is copied from the current playlist; only the track
								// list comes from the four resource arrays.
								expandedPlaylist = expander.setTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during the build wins over any playlist it produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the broadcast, and currentPlaylist is
						// replaced so a later SAVE writes the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (save)
						{
							// Runs after the EXPANDED broadcast, moving the status on to SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = PlaylistManager.currentPlaylist;
				
				String filename = in.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
	 * still handling an earlier intent; the CANCEL is still passed on to super, and onHandleIntent
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
