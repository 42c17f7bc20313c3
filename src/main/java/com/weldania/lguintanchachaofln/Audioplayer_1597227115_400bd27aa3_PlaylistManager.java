package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist in a
 * background thread. Results are sent back as local broadcasts, and the current status is
 * also kept in the shared preferences.
 */
public class Audioplayer_1597227115_400bd27aa3_PlaylistManager extends IntentService {
	
	//----------------------------------------------------------------------------------------------
	// Static fields
	//----------------------------------------------------------------------------------------------
	
	// IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.action.CANCEL";
	
	// Extra Strings to identify different Intent parameters
	public static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
	
	// Actions of the broadcasts sent by this service
	public static final String BROADCAST_PLAYLIST_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.broadcast.ERROR";
	
	// Preferences file and key under which the status is stored
	public static final String PREF_KEY = "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager";
	public static final String EXTRA_PREF_STATUS = "STATUS";
	
	//----------------------------------------------------------------------------------------------
	// Instance fields
	//----------------------------------------------------------------------------------------------
	
	/**
	 * Current playlist loader (if any)
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Current playlist expander (if any)
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Currently loaded or expanded playlist
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Current {@link Playlist} loading/expanding status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set once a cancel action has been received, to stop loading or any pending operations
	 */
	private volatile boolean cancelled;
	
	/**
	 * Local broadcast manager for sending results back to the activity
	 */
	private android.support.v4.content.c broadcastManager;
	
	/**
	 * This constructor is required, and calls the super IntentService(String)
	 * constructor with the name for a worker thread.
	 */
	public Audioplayer_1597227115_400bd27aa3_PlaylistManager() {
		super("Audioplayer_1597227115_400bd27aa3_PlaylistManager");
	}
	
	/**
	 * Makes an {@link Intent} that loads the specified playlist file using this intent service.
	 *
	 * @param context  Some instance of Context
	 * @param filename     Name of the playlist file to load (EXTRA_FILENAME)
	 *
	 * @return         Intent starts the {@link Audioplayer_1597227115_400bd27aa3_PlaylistManager} with the additional extras specified.
	 */
	static Intent loadIntent(Context context, String filename) {
		// The explicit component sends this intent only to this service. The action picks the
		// branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null,
				                          context, Audioplayer_1597227115_400bd27aa3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of 0 turns off the staleness check when loading
		long maxAgeMillis = 0;
		// Put as a long so that getLongExtra reads it. Without this extra, the load would use the
		// one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}
	
	/**
	 * Read {@link Playlist} status from persistent storage
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Returned when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String playlistStatus;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(EXTRA_PREF_STATUS)) {
			playlistStatus = prefs.getString(EXTRA_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a constant name. Renaming a PlaylistStatus
			// constant makes older stored values unreadable.
			result = PlaylistStatus.valueOf(playlistStatus);
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, which is the last value written by any instance of this service,
	 * not only the running one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Set the loaded playlist
	 */
	static void setLoaded(Playlist playlist) {
		// Static, so the playlist outlives this service instance and is what a later EXPAND or
		// SAVE works on.
		loadedPlaylist = playlist;
	}
	
	/**
	 * @return Prefix of the actions and broadcasts of this service
	 */
	public static String actionPrefix() {
		// Matches the ACTION_ and BROADCAST_ constants only. The EXTRA_ keys use a shorter prefix.
		return "com.weldania.lguintanchachaofln.Audioplayer_1597227115_400bd27aa3.PlaylistManager.";
	}
	
	// ------------
	// Lifecycle Methods
	// ------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get a local broadcast manager for sending results back to the activity
		broadcastManager = android.support.v4.content.c.a(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so the file being written is not abandoned
		// by the loader.
		if (status != PlaylistStatus.SAVING
				    && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles one intent at a time on its worker thread, so LOAD, EXPAND and
			// SAVE never overlap here.
			if (ACTION_LOAD.equals(action)) {
				// Written before the filename check, so the stored status shows LOADING until
				// ERROR_LOADING replaces it.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								                   86400000L);
				
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation and loader errors are checked before the result. Both are
					// reported as CANCELLED_LOADING.
					if (cancelled
							    || (loader != null && loader.hasError() )
							    || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast the loaded playlist
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is replaced only after a successful load. The status
							// stays FRESH, as set by loadPlaylist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.a(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.a(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier LOAD or setLoaded. With none,
				// ERROR_EXPANDING is broadcast with no filename or id.
				Playlist basePlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.playlistId;
					// All four ids must be given. getStringArray throws for the default of 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename))
							                                 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point skips building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, basePlaylist.playlistId);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.playlistName);
							if (expander != null) {
								String[] filesResource = resources.getStringArray(filesResId);
								String[] titlesResource = resources.getStringArray(titlesResId);
								String[] descriptionsResource = resources.getStringArray(descriptionsResId);
								String[] trackTypesResource = resources.getStringArray(trackTypesResId);
								// Logic is handled within the builder
								expander.fileNames = basePlaylist.fileNames;
								expander.titles = basePlaylist.titles;
								expander.descriptions = basePlaylist.descriptions;
								expander.trackTypes = basePlaylist.trackTypes;

								expandedPlaylist = expander.withResources(filesResource, titlesResource, descriptionsResource, trackTypesResource)
										                   .build();
							}
						}
					}
					// Checked after build, so a cancel that arrives while building wins over a
					// non-null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, before loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so getLoaded already returns the expanded
							// playlist when the broadcast goes out.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.a(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast. The status goes from EXPANDED to
							// SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = loadedPlaylist;
				// A null loadedPlaylist, or a null or empty filename, ends in ERROR_SAVING.
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - this action is dealt with in onStartCommand() for the service
			}

		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread. That is
		// why the flag and the loader and expander fields are volatile.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Still queues the intent, so CANCEL also reaches onHandleIntent later, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	//----------------------------------------------------------------------------------------------
	// Internal methods
	//----------------------------------------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus status;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of loading.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Returns null with the status still LOADING. The caller decides what to
				// broadcast.
				if (loader.hasError() || loader.isCancelled()) {
					// Do not update any status
				} else {
					// Example: saved at 1,000,000 ms and now 1,090,000 ms gives an age of 90,000
					// ms, which is fresh under the one-day limit of 86,400,000 ms. A save time
					// after now gives a negative age.
					long playlistAge = now - loader.savedAt;
					
					// With a positive maximum age, playlists that are too old or dated in the future are stale
					if (maxAgeMillis > 0
							    && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// A stale playlist is not converted, so null is returned and NOT_LOADED
						// goes out with STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or this catch cannot compile.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
		if (playlist != null && playlistFilename != null && ! "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onStartCommand cancel a save. onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFilename);
				// Skips the error broadcast below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError( playlistFilename, null);
	}
	
	/**
	 * Update {@link Playlist} loading/expanding status locally and persistently
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the EXTRA_STATUS of broadcasts. The stored copy is what readStatus sees.
		this.status = status;
		storeStatus(EXTRA_PREF_STATUS, status);
	}
	
	/**
	 * Store any Playlist loading/expanding status to Preferences for access by all threads
	 *
	 * @param statusName  The preferences key to store the status under
	 * @param playlistStatus  The Playlist status to store
	 */
	private void storeStatus(String statusName, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			// We need an Editor object to make preference changes.
			SharedPreferences.Editor spEditor = prefs.edit();
			if (spEditor != null) {
				spEditor.putString(statusName, playlistStatus.name());
				// commit writes synchronously, so a readStatus right after this already sees the
				// new value.
				spEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcast any Playlist loading/expanding status back to the Activity
	 *
	 * @param filename  Filename, if this broadcast is specific to one file
	 * @param playlistId  Playlist ID, if this broadcast is specific to one playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(broadcastIntent);
	}
	
	/**
	 * Retrieve current loaded playlist
	 *
	 * @return Current loaded playlist (or null if none currently loaded)
	 */
	static Playlist getLoaded() {
		return loadedPlaylist;
	}

}
