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
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. Each status change is persisted to shared preferences and results go out as local
 * broadcasts. Cancel requests are acted on in onStartCommand, on the main thread, so they reach
 * the intent that is already running.
 */
public class Audioplayer_1597236453_d1a4d99cff_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	// Defaults to PlaylistStatus#UNKNOWN. This gets set each time the status of loading,
	// expanding or saving the playlist changes. It can be read from other components via the
	// readStatus(ContextWrapper) method.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Static properties as they need to be read by the static readStatus() method
	private static final String PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597236453_d1a4d99cff.PlaylistManager";
	/**
	 * setStatus stores PlaylistStatus.name() under this key and readStatus turns it back with
	 * valueOf, so stored text must match an enum constant name exactly.
	 */
	private static final String PREFS_STATUS = "STATUS";
	
	// The most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix exposes to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597236453_d1a4d99cff.PlaylistManager.";
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * ERROR is sent for every failed or cancelled operation, and its EXTRA_STATUS tells which one.
	 */
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras sent along with the broadcasts
	private static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
	
	// IntentService subclasses need a no-argument constructor
	public Audioplayer_1597236453_d1a4d99cff_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audioplayer_1597236453_d1a4d99cff_PlaylistManager");
	}

	// Returns the Intent which starts the PlaylistManager loading the given playlist file.
	static Intent createLoadIntent(Context context, String filename) {
		// onHandleIntent and onStartCommand dispatch only on this action string.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597236453_d1a4d99cff_PlaylistManager.class);
		
		// filename the name of the file that contains the playlist
		intent.putExtra(EXTRA_FILENAME, filename); 
		
		// maxAgeMillis the max age (in milliseconds) the saved playlist may have to be loaded
		// If set to 0 or less, then the playlist will be loaded regardless of its age
		// For example to load the playlist only if it's less than a day old, set it to 86400000 (24 * 60 * 60 * 1000 milliseconds)
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// This method is called if ACTION_LOAD is received. It loads a playlist from the specified filename, handles any errors loading it
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is stored in the field before reading so onStartCommand and onDestroy can
		// cancel it while readFile runs.
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader createdLoader = loader;
		Playlist playlist = null;
		if (createdLoader != null) {
			try {
				//
				// See if the playlist is new enough to load
				//
				// the current time, used to work out the age of the saved playlist
				long currentTimeMillis = System.currentTimeMillis(); 
				// read the saved playlist file
				loader.readFile(this, filename); 
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// only go on if reading was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Find the age of the saved playlist
					long ageMillis = currentTimeMillis - loader.loadedAt;
					// The age limit applies only when maxAgeMillis > 0, and a negative age counts
					// as stale. For example, with a limit of 86400000 a file saved 25 hours ago
					// has age 90000000, so it is STALE and null is returned.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// FRESH is set only after conversion succeeds. A cancelled read sets no
					// status here, leaving LOADING, and returns null.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other read errors, and
				// receivers see it in EXTRA_STATUS.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// Reads the last status persisted by the PlaylistManager. This is a static method so that it may be called from other components.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The result is UNKNOWN when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			String value = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Getter/setter for the currently loaded playlist
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1597236453_d1a4d99cff_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException while writing all end as
	 * ERROR_SAVING plus an ERROR broadcast. Only a successful write returns early, after SAVED and
	 * PLAYLIST_SAVED. This also replaces the loader field with the writer.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Sets the status of this PlaylistManager and saves it to persistent storage
	private void setStatus(PlaylistStatus status) {
		// The field is read for EXTRA_STATUS in broadcasts. Persisting it lets the static
		// readStatus see it from other components.
		this.status = status;
		persistStatus(PREFS_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	// Persists the specified status to shared preferences under the given key.
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() is synchronous, so the value is written before setStatus returns on the
				// worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field carries the reason, so setStatus must run before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Returns a boolean reflecting whether the PlaylistManager is expanding a playlist
	// @param context the context which holds the shared preferences
	// The value of this needs to be checkable from the UI thread
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status, not the field, because a static method has no service
		// instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Returns a boolean reflecting whether the PlaylistManager is loading or expanding a playlist
	// The value of this needs to be checkable from the UI thread
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Returns a boolean reflecting whether the PlaylistManager is saving or expanding 
	// The value of this needs to be checkable from the UI thread
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		// The broadcaster must exist before any onHandleIntent call sends a broadcast.
		super.onCreate();
		// Initialize the local broadcaster used to report results within the app
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	// Called when Android destroys the PlaylistManager
	@Override
	public void onDestroy() {
		// Cancel any work still running, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// While status is SAVING the loader is the one writing the file, and it is left
			// running.
			if (loader != null && (loader.isStarting() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarting() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread. Every branch sets a final status and sends at least one
		// broadcast.
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			// Load a playlist from a file
			if (ACTION_LOAD.equals(action)) {
				// Set the status to loading. It is overwritten once loading succeeds or fails.
				setStatus(PlaylistStatus.LOADING);
				// Pull the filename and maximum age of the data to be loaded back out of the intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The maximum age defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// First make sure the filename isn't blank
				if (filename != null && !"".equals(filename)) {
					// createLoadIntent always puts 0, meaning no age limit, so the one-day default
					// applies only to intents that lack the extra.
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Only report the result if neither the service, the loader nor the expander was cancelled
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// If the playlist is null then the file doesn't exist, is too old, or there was an error reading it. In this case broadcast a PLAYLIST_NOT_LOADED intent.
						if (playlist == null) {
							// Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
							// the read was cancelled without an exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The playlist must be non-null so save it for later use
						else {
							if (playlist != null) {
								// Tell the listeners that the playlist has been loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast is sent,
								// so receivers calling getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					} 
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				// The filename is blank
				else {
					// This also covers an intent without a filename extra, where getStringExtra
					// returns null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			// Expand the currently loaded playlist
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Grab the currently loaded playlist so it can have the arrays of files, titles, descriptions, and types added
				final Playlist currentPlaylist = Audioplayer_1597236453_d1a4d99cff_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					
					// Pull the resource IDs for the files, titles, descriptions, and types from the intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// The file to save the expanded playlist to
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// By default the expanded playlist is not saved
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlistToExpand = null;
					// If the service hasn't been cancelled, expand the playlist with the files, titles, descriptions, and types
					if (!cancelled) {
						if (currentPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander is stored in the field so onStartCommand and
								// onDestroy can cancel it during expand().
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(trackTypesResId);
									expander.name = currentPlaylist.name;
									expander.type = currentPlaylist.type;
									expander.description = currentPlaylist.description;
									expander.tracks = currentPlaylist.tracks;
									playlistToExpand = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					// If the expander wasn't cancelled and expanding returned a playlist, broadcast a PLAYLIST_EXPANDED intent and save it if requested
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else {
						if (playlistToExpand != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlistToExpand);
							// Tell the listeners that the playlist has been expanded
							if (playlistToExpand != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As with loading, the expanded playlist becomes current before
								// the broadcast.
								setCurrentPlaylist(playlistToExpand);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Save the expanded playlist if that was requested
							if (saveAfterExpanding) {
								// Saving follows the EXPANDED broadcast, so status moves on to
								// SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(playlistToExpand, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expanding needs a current playlist, set by an earlier successful load or
					// expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. With none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audioplayer_1597236453_d1a4d99cff_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	// If the action is ACTION_CANCEL, this method cancels loading or expanding the playlist and stops the PlaylistManager.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancelled is never reset, so every later load or expand this instance handles
				// ends as cancelled.
				cancelled = true; // Set the flag to cancel loading and expanding
				// Stop loading and expanding
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service, so intents still queued behind
				// the running one are not handled.
				stopSelf();
			}
		}
		// super also queues this intent, so ACTION_CANCEL reaches onHandleIntent too, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
