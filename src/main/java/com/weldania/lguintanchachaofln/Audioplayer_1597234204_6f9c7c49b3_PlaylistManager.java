/*
 * Runs playlist work on the single worker thread of an IntentService: load, expand and save
 * requests arrive as intents, and each one moves a PlaylistStatus that is kept in a field and also
 * written to private SharedPreferences. Outcomes go out as local broadcasts carrying the filename,
 * the playlist id or the status name. A loaded or expanded playlist is kept in a static field
 * shared across service instances, so expand and save requests act on whatever the last load or
 * expand left there. Cancel intents are acted on in onStartCommand before they are queued, by
 * marking the running loader or expander as cancelled. Other components poll the stored status
 * through the static getStatus helpers.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1597234204_6f9c7c49b3_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597234204_6f9c7c49b3.PlaylistManager.";
	private static final String PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597234204_6f9c7c49b3.PlaylistManager";
	/**
	 * Builds an explicit LOAD intent for this service. Without the max age extra, onHandleIntent
	 * would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		String action = ACTION_LOAD;
		Intent intent = new Intent(action, null, context, Audioplayer_1597234204_6f9c7c49b3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); 
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private LocalBroadcastManager mBroadcaster;
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Extras use their own prefix, which differs from ACTION_PREFIX, so senders and receivers must
	 * go through these constants.
	 */
	public static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * In-memory copy of the last status passed to setStatus. The broadcasts read this field, while
	 * other components read the copy stored in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand paths check it to end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is what the EXPAND and SAVE
	 * requests start from.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1597234204_6f9c7c49b3_PlaylistManager() {
		super("Audioplayer_1597234204_6f9c7c49b3_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an IO error. On
	 * cancel the status is not changed here and stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from when the request
				// began. For example, a one-day limit (86400000 ms) and a file stamped two hours
				// earlier give an age of 7200000, so it is FRESH. A timestamp later than now gives
				// a negative age, so it is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: no playlist is returned
				} else {
					long playlistAge = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						// Update the status of the service
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Maps the stored name back with valueOf, and a missing key gives UNKNOWN. A stored name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING.
	 * Either way exactly one broadcast is sent: saved or error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps the success path from falling through to the error
					// status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated before the preferences, so a broadcast built right after this call
	 * carries the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;	
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				ed.commit();
			}
		}
	}

	/**
	 * Reads the status from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcaster.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading, so callers treat an expand in progress as busy.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created here, and every broadcast helper depends on it.
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so an in-progress save is not marked cancelled.
		// The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the age limit defaults to one day. createLoadIntent always
			// passes 0 instead.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1)); 
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation from any source wins over a loaded playlist: the result is dropped,
				// and CANCELLED_LOADING is reported.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} if (playlist != null) {
					if (playlist != null) {
						// Broadcast playlist
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast is sent, so receivers
						// that call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcaster.sendBroadcast(broadcast);
					}
					return;
				}
				// Reached with a null playlist and no cancel. The status sent is STALE, NOT_FOUND
				// or ERROR_LOADING, a failure that the loader reported included.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				mBroadcaster.sendBroadcast(broadcast);
			} else {
				// A missing or empty filename is reported as ERROR_LOADING without trying to load.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding always starts from the static current playlist, so a load or expand must
			// have succeeded first.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist expanded = currentPlaylist;
			if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String playlistId = expanded.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty filename turns off saving here. A null filename is rejected later
				// inside savePlaylist.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expanded.id);
					return;
				} else if (expanded != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander keeps the id and title of the current playlist and copies
						// its metadata. Tracks then come from four string-array resources named by
						// the intent extras.
						expander = new Playlist.PlaylistExpander(expanded.id, expanded.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = expanded.description;
							expander.imageUrl = expanded.imageUrl;
							expander.author = expanded.author;
							expander.homepage = expanded.homepage;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}				
				}
				// Checked after addTracks, because a cancel can arrive from the main thread while
				// tracks are being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// The order is: status EXPANDED, then AudioService is told, then the static
					// playlist is replaced and the expanded broadcast is sent. After that comes an
					// optional save, which moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast playlist
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, and sets ERROR_SAVING when there is no
			// current playlist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null) {
				String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.State.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}
	

}
