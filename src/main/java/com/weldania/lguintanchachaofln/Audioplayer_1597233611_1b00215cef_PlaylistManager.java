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

public class Audioplayer_1597233611_1b00215cef_PlaylistManager extends IntentService {
	
	// private members
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Nothing here clears
	 * it, so every intent this instance handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistIo;
	/**
	 * Static, so it outlives any one service instance; set by the loaded and expanded broadcasts
	 * and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	// Intent actions and broadcasts
	public static final String KEY_PREFIX =
			"com.weldania.lguintanchachaofln.Audioplayer_1597233611_1b00215cef.PlaylistManager.";
	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
	
	// Intent extras (these use a shorter prefix than the actions)
	private static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// shared preferences holding the persisted status
	private static final String PREFS_NAME =
			"com.weldania.lguintanchachaofln.Audioplayer_1597233611_1b00215cef.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public Audioplayer_1597233611_1b00215cef_PlaylistManager() {
		super("Audioplayer_1597233611_1b00215cef_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// get references to needed services
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// NOTE: loading is not cancelled while saving
		if (status != PlaylistStatus.SAVING) {
			// cancel reading if in the middle
			// of it when destroy has been called
			if (playlistIo != null &&
					(playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// cancel expansion if already started
		// or about to start when destroy has been called
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			// extract action string
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// attempt to load playlist from file
				
				setStatus(PlaylistStatus.LOADING);
				
				// The max age read below defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day,
				// when the intent has none; createLoadIntent always sends 0.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// default max age
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// filename required
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				if (!cancelled) {
					// Checked even when the cancelled flag is clear, because onDestroy can cancel
					// the loader or expander without setting it; either one cancelled reports
					// CANCELLED_LOADING.
					if ((playlistIo != null &&
							playlistIo.isCancelled()) ||
							(expander != null &&
							expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						broadcastPlaylistLoaded(pl, filename);
					} else {
						// The broadcast carries the current status as the reason: STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand current playlist
				
				setStatus(PlaylistStatus.EXPANDING);
				
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean savePlaylistAfterExpanding = false;
				String saveFilename;
				
				// get playlist object from static reference
				// it must be loaded
				Playlist pl = getCurrentPlaylist();
				
				String playlistId;
				if (pl != null) {
					playlistId = pl.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// All four resource ids must be supplied: the default 0 is not a valid resource
				// id, and getStringArray throws Resources.NotFoundException for it.
				filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, since only the empty string is excluded;
				// savePlaylist then rejects the null and ends in ERROR_SAVING.
				savePlaylistAfterExpanding = (!"".equals(saveFilename) &&
						intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					// get resources
					Resources res = getResources();
					if (res != null) {
						// create a new expander
						expander = new Playlist.PlaylistExpander(pl.id,
								pl.title);
						if (expander != null) {
							// get filenames
							String[] fileNames = res.getStringArray(
									filesResId);
							// get track titles
							String[] trackTitles =
									res.getStringArray(titlesResId);
							// get track descriptions
							String[] descriptions =
									res.getStringArray(
									descriptionsResId);
							// get tracktypes
							String[] trackTypes =
									res.getStringArray(
									trackTypesResId);
							// set some required member variables
							expander.rootDir = pl.rootDir;
							expander.author = pl.author;
							expander.description = pl.description;
							expander.artwork = pl.artwork;
							// do the expansion
							expanded = expander.expand(fileNames,
									trackTitles,
									descriptions,
									trackTypes)
									// request expanded playlist
									.getPlaylist();
						}
					}
				}
				
				// did the user cancel?
				if (expander != null &&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// hand over the expanded playlist
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						// This also makes currentPlaylist the expanded playlist, so a later SAVE
						// writes the expanded form.
						broadcastPlaylistExpanded(expanded);
					}
					// optional save
					if (savePlaylistAfterExpanding) {
						// Saving replaces the EXPANDED status with SAVED or ERROR_SAVING and sends
						// its own broadcast after the expanded one.
						savePlaylist(expanded, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// save current playlist to file

				setStatus(PlaylistStatus.SAVING);
				
				// get playlist object from static reference
				Playlist pl = getCurrentPlaylist();
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				
				// save playlist
				savePlaylist(pl, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// don't do anything here
				// onStartCommand picks it up first
			}
		}
		
	}
	
	/**
	 * Runs on the main thread before onHandleIntent, so a cancel
	 * request reaches the running loader and expander.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// must set a flag here to be read in onHandleIntent
				// because other intents may still be queued
				cancelled = true;
				// cancel loader and expander if they're not null
				if (playlistIo != null) {
					// Unlike onDestroy, this cancels playlistIo even while a save is running.
					playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Static Wrapper
	 */
	static Intent createLoadIntent(Context context,
			String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context, Audioplayer_1597233611_1b00215cef_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// a max age of 0 skips the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		// Shadows the field. Only the catch blocks assign it, and the setStatus call after them
		// writes it to both the field and the preferences.
		PlaylistStatus status;
		
		// load playlist from file
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo == null) {
			return null;
		}
		try {
			// record current time (to discover staleness of playlist)
			long currentTime = System.currentTimeMillis();
			// load playlist
			playlistIo.load(this, filename);
			// A cancelled or failed load skips this block and returns null below; a failed one
			// sets ERROR_LOADING.
			if (!playlistIo.isCancelled() &&
					!playlistIo.hasFailed()) {
				// check freshness
				long age = currentTime - playlistIo.timestamp;
				// A max age of 0 or less turns the check off. A negative age, meaning a saved
				// timestamp later than now, counts as stale. Example: with the one-day default of
				// 86,400,000 ms, an age of 90,000,000 ms is stale.
				if (maxAgeMillis > 0 &&
						(age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// get loaded object
				pl = playlistIo.getPlaylist(this);
				// update the persisted status
				setStatus(PlaylistStatus.FRESH);
				// hand the loaded playlist to the service
				AudioService.onPlaylistLoaded(pl);
			} else if (playlistIo.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return pl;
		} catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			status = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
		}
		
		setStatus(status);
		
		// return playlist or null
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null &&
				filename != null &&
				!"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// save playlist
			playlistIo = new Playlist.PlaylistLoader(pl);
			if (playlistIo == null) {
				return;
			}
			try {
				// save playlist to file
				playlistIo.save(this, filename);
				
				// update the persisted status
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every broadcast reads the field for EXTRA_STATUS, so call this before broadcasting. The name
	 * is also committed synchronously to SharedPreferences, where the static readers see it across
	 * instances.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistLoaded(Playlist pl, String filename) {
		// broadcast "playlist is loaded" message
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// static last-loaded-playlist reference
		currentPlaylist = pl;
		// the location of the playlist file
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcastManager.a(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		// broadcast "playlist is not loaded" message
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// broadcast the reason for not loading the playlist
		intent.putExtra(EXTRA_STATUS, status.name());
		// the requested file
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// broadcast "playlist is saved" message
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist pl) {
		// broadcast "playlist is expanded" message
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// static last-expanded-playlist reference
			currentPlaylist = pl;
			// broadcast the id of the expanded playlist
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.a(intent);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// A null filename or id leaves the extra out rather than sending a null value.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(intent);
	}
	
	/**
	 * Static Wrapper
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expand.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static Wrapper
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static Wrapper
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) ==
				PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static Wrapper
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Static Wrapper
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// return value
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PREF_STATUS)) {
			// A missing key gives UNKNOWN; a stored string that is not a PlaylistStatus name makes
			// valueOf throw IllegalArgumentException. Only saveStatus writes this key.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
}
