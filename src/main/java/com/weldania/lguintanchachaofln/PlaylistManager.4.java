/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through a
 * PlaylistLoader, EXPAND builds a new playlist from the loaded one plus four string-array
 * resources, and SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll it through
 * readStatus and its helpers, and each outcome is announced with a local broadcast. The static
 * loadedPlaylist links the steps, since EXPAND and SAVE work on whatever the last successful LOAD
 * or EXPAND stored. CANCEL bypasses the queue in onStartCommand and flags the current loader or
 * expander.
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

// service to load, expand and save a Playlist
public class PlaylistManager extends IntentService {

	// the most recently loaded or expanded playlist
	private static Playlist loadedPlaylist;
	
	/**
	 * Changed only through setStatus so the field and the stored preference stay in step; these
	 * volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
	 * worker thread running onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand; onHandleIntent checks it after a load and before an
	 * expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the current read or, during a save, the one wrapping the playlist being
	 * written; onDestroy and onStartCommand cancel it by setting its state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit; an intent without this extra
	 * instead gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;	
	}
	
	/**
	 * Reads the file into a new loader and rejects the result if the loader failed, was cancelled
	 * or has a timestamp that is too old; otherwise it builds the Playlist, marks it FRESH and
	 * hands it to AudioService. Any other outcome returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String assetFilename, long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Taken before the read, so the age is measured from the moment the load began.
				long now = System.currentTimeMillis();
				loader.read(this, assetFilename);

				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returns null; after a cancel the status stays at whatever the caller set.
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				
				// if max age was specified and it was exceeded, give up
				long age = now - loader.timestamp;
				// Example: with maxAgeMillisecs 86,400,000 (24 hours) and a timestamp 90,000,000
				// ms before now, age exceeds the limit and the result is STALE; a timestamp later
				// than now gives a negative age and is also STALE. A max age of 0 or less skips
				// the check.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;

				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);

            // give up if the file doesn't exist or we can't load it for some reason
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the status last committed by saveStatus, which stores it as the enum name, so
	 * components can see progress without a reference to the service; UNKNOWN is returned when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// get the status of the playlist manager's work
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Prefix for action and broadcast names; the preference file name below is the same string
	 * without the trailing dot.
	 */
	private static final String KEY_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597237245_69d6013cd8.PlaylistManager.";

	// Intent extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_KEY_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.";
	
	// PlaylistManager actions
	static public final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	static public final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	static public final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	static public final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	
	// Intent action to broadcast to other Activities when the load completes successfully 
	static public final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";

	// Intent action to broadcast to other Activities when the load fails
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Intent action to broadcast to other Activities when the expand completes successfully
	static public final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Intent action to broadcast to other Activities when the save completes successfully
	static public final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Intent action to broadcast to other Activities when an operation fails or is cancelled
	static public final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
	
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";
	static public final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
	static public final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER = "com.weldania.lguintanchachaofln.Audioplayer_1597237245_69d6013cd8.PlaylistManager";	
	private static final String STATUS = "STATUS";

	/**
	 * The name passed to IntentService labels its worker thread.
	 */
	public PlaylistManager() {
		super("Audioplayer_1597237245_69d6013cd8_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained in onCreate rather than the constructor because the service's Context is usable
		// only once onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// interrupt loading unless a save is in progress
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// During SAVING the loader field holds the writer created by savePlaylist, which is
			// why the check above leaves it alone.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
			
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Called on the worker thread one queued intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the intent has no max-age extra;
				// createLoadIntent always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 24 hours
				
				// A missing or empty filename reports ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// only report the result if nothing was cancelled in the meantime
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// loadedPlaylist is replaced only on a successful, uncancelled
								// load, so otherwise EXPAND and SAVE keep using the previous
								// playlist.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
								
						} else {
							// no playlist could be loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the read
							// was cancelled without a status change.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						
					} else {
						// Status is set first because sendErrorBroadcast copies the current status
						// name into the broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist kept from the last successful LOAD or EXPAND; if
				// there is none, it fails with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				
				Playlist expandedPlaylist = null;

				String playlistId;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String saveFilename = null;
				boolean doSave = false;
				Resources resources = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the flag set still
					// gives doSave true, and savePlaylist then reports ERROR_SAVING; only an empty
					// filename or a false flag turns saving off.
					doSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion starts skips reading the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						playlist = null;
						return;
						
					} else {
						resources = getResources();					
						if (playlist != null && resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] itemTitles = resources.getStringArray(titlesResId);
								String[] itemDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // carry the source playlist's settings over and populate items
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.advanceMode = playlist.advanceMode;
                                expander.startMode = playlist.startMode;
								expandedPlaylist = expander.addItems(filenames, itemTitles, itemDescriptions, trackTypes).build();
							}
						}
					}
					
				} else {
					playlistId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				
				// Checked after building, so a cancel that lands during addItems discards the
				// result even when build returned a playlist.
				if (this.expander != null
						&& expander.isCancelled()) {
					// expanding was cancelled
					playlist = null;
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// save playlist if so requested
					if (doSave) {
						// Runs after EXPANDED has been broadcast, so a failed save shows up as a
						// separate ERROR broadcast.
						savePlaylist(expandedPlaylist, saveFilename);	
					}
				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				 
				// SAVING is set before the checks in savePlaylist, so a missing playlist or
				// filename still passes through SAVING on its way to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Writes through a PlaylistLoader wrapping the playlist; success returns early with SAVED and
	 * a saved broadcast, while a null playlist, a missing or empty filename or an IOException
	 * falls through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
				
			setStatus(PlaylistStatus.SAVING);
		
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// jumps here by falling through if filename and/or playlist are null, or we fail to write to filesystem for
		// any reason

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Every status change goes through here, so readStatus in other components sees the same value
	 * as the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);		
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// usually follows reaches its receivers.
				editor.commit();
			}
		}
	}

	/**
	 * Copies the current status name, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);;
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier intent instead of waiting its turn.
	 */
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
				stopSelf();
			} 
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
