/*
 * Runs playlist load, expand, save and cancel requests in a background service and reports each
 * outcome through local broadcasts. LOAD reads a playlist file and checks its age; on success it
 * becomes the static current playlist. EXPAND builds a new playlist from that current one plus
 * four string-array resources, makes it current and may save it. SAVE writes the current one to a
 * file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static helpers can check progress without the service instance. CANCEL is handled in
 * onStartCommand, which flags the running loader or expander so the worker thread sees it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1597236270_b9d1217519_PlaylistManager extends IntentService {
	protected static final String ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597236270_b9d1217519.PlaylistManager.";
	protected static final String BROADCAST_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597236270_b9d1217519.PlaylistManager.broadcast.";
	protected static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";

	// Public actions
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Callers start the service with one of these actions; only onStartCommand acts on CANCEL, and
	 * onHandleIntent ignores it.
	 */
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Brodcast events
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * ERROR and NOT_LOADED carry EXTRA_STATUS so receivers learn the failure kind; the others
	 * carry the file name and/or the playlist id.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// Parameters
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Maximum playlist age in milliseconds for LOAD; zero or a negative value accepts a file of
	 * any age.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Each of these four must name a string-array resource; if an extra is missing, EXPAND reads
	 * resource id 0.
	 */
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Results
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Settings
	protected static final String SHARED_PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597236270_b9d1217519.PlaylistManager";
	/**
	 * 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product is computed as an int and
	 * fits.
	 */
	protected static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // [h] x [m] x [s] x [ms]
	protected static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * No method here clears it, so it stays set until this instance is destroyed.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and save, so onDestroy and cancel act on the latest loader only.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Kept in step with the persisted value by setStatus; the broadcasts read this field, not the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives the service instance and is shared with callers; LOAD and
     * EXPAND set it, EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist;
	
	public Audioplayer_1597236270_b9d1217519_PlaylistManager() {
		super("Audioplayer_1597236270_b9d1217519_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597236270_b9d1217519_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel
	 * without an exception, the status is left as it was; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
	            // The time is taken before loading, so the age is measured from when the request
	            // started.
	            long now = System.currentTimeMillis();
                this.loader.load(this, filename);
    			if (this.loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
    				// Only use the loaded playlist if loading was neither cancelled nor failed.
    	            long timeSinceUpdate = now - this.loader.lastUpdated;
    	            if (maxAgeMillisecs <= 0L || (timeSinceUpdate >= 0L && timeSinceUpdate <= maxAgeMillisecs)) {
					    result = this.loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets the current playlist and
						// broadcasts.
						AudioService.onPlaylistLoaded(result);
    	            } else {
    	            	// Status: not fresh
    	            	setStatus(PlaylistStatus.STALE);
    	            }
    			}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so any component can check progress through a ContextWrapper;
	 * returns UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREF_STATUS)) {
			String statusName = sharedPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1597236270_b9d1217519_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and falls through to
	 * ERROR_SAVING. An error broadcast follows, carrying the filename if it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader and stored in the field, so onDestroy sees
			// status SAVING and lets this save finish.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when save throws IOException; a successful save returns
		// early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because the broadcasts read it; the preferences copy serves
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.a(playlistSaved);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor spe = sharedPrefs.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				spe.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it before calling this.
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.a(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so they report a state even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING); 
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Lets a loader finish while status is SAVING and cancels any other pending or running loader.
	 * A pending or running expander is cancelled whatever the status.
	 */
	@Override
    public void onDestroy() {
		// Cleanup
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Allow save to fully complete. Cancel all else.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated, so observers see the request
				// as started even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the age limit is one day; createLoadIntent always passes
				// 0 instead.
				long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Bail if cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Any one of the three cancel flags ends the request as CANCELLED_LOADING,
						// overwriting whatever status loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status extra tells why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if loading was cancelled without an exception.
					if (playlist == null) {
						Intent noPlaylist = new Intent();
						noPlaylist.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						noPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
						noPlaylist.putExtra(EXTRA_STATUS, this.status.name());
						noPlaylist.putExtra(EXTRA_FILENAME, filename);
						broadcaster.a(noPlaylist);
					} else {
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
						playlistLoaded.putExtra(EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.a(playlistLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Needs a current playlist from an earlier LOAD or setCurrentPlaylist; without
				// one, result stays null and the request ends as ERROR_EXPANDING with a null id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist result = null;
				String currentPlaylistId = null;
				String filename = null;
				boolean save_after_expanding = false;
				if (playlist != null) {
					currentPlaylistId = playlist.id;
	                int files_res_id = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titles_res_id = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptions_res_id = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int track_types_res_id = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                filename = workIntent.getStringExtra(EXTRA_FILENAME);
                	// A null filename still passes the empty check, so with the flag true
                	// savePlaylist is called with null and reports ERROR_SAVING.
                	save_after_expanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                	// The cancel flag is checked once before the resources are read; a cancel
                	// after this point is seen through the expander.
                	if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlist.id);
    					return;
                	} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
			            	// The expander gets only the id and title here; the other metadata is
			            	// copied from the source playlist below.
			            	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
			    				String[] file_urls = resources.getStringArray(files_res_id);
			    				String[] titles = resources.getStringArray(titles_res_id);
			    				String[] descriptions = resources.getStringArray(descriptions_res_id);
			    				String[] track_types = resources.getStringArray(track_types_res_id);
			    				expander.description = playlist.description;
			    				expander.image = playlist.image;
			    				expander.author = playlist.author;
			    				expander.link = playlist.link;
			    				result = this.expander.expand(file_urls, titles, descriptions, track_types).getResult();
			    			}
						}
					}
            	}
				// The expander's own cancel flag is checked after expand returns; the service-wide
				// cancelled flag is not checked again.
				if (playlist != null && (expander != null) && expander.isCancelled()) {
					// Cancelled while expanding: bail
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else {
					if (result != null) {
						// Status: expanded
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);

						// Broadcast
						if (result != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers get
                            // the broadcast.
                            setCurrentPlaylist(result);
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.a(playlistExpanded);
						}
						// The save runs after the EXPANDED broadcast, so receivers also get a
						// SAVED or ERROR broadcast, and the status ends as SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null current playlist or a missing
				// filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches work already running
	 * on the worker thread. The intent still goes to super and is queued, where onHandleIntent
	 * ignores it.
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
				// Stopping the service triggers onDestroy, which also checks the loader and
				// expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
