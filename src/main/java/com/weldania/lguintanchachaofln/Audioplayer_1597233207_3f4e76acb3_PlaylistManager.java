/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * CANCEL request is handled at once on the main thread in onStartCommand, which sets flags that
 * the worker checks after a load or expand returns. Each status change is written through
 * setStatus into SharedPreferences, so other components can read it through the static getStatus
 * helpers; results go out as local broadcasts. The static currentPlaylist links the three actions:
 * LOAD sets it, EXPAND reads it and replaces it, and SAVE writes it out. EXPAND therefore needs a
 * prior LOAD or a setCurrentPlaylist call, or it ends in ERROR_EXPANDING.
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

public class Audioplayer_1597233207_3f4e76acb3_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request; nothing here clears it, so it stays set for the rest of this
	 * instance's requests.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in memory for broadcastError and NOT_LOADED broadcasts, and mirrored to preferences by
	 * setStatus.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives a single service instance; it is also reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1597233207_3f4e76acb3_PlaylistManager() {
		super("Audioplayer_1597233207_3f4e76acb3_PlaylistManager");
		// Held only in memory; preferences are not touched until the first setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any loading or expanding that is still running
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isActive() || loader.canCancel())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} 
		if (expander != null && (expander.isExpanding() || expander.hasFailed())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the age limit is MAX_AGE (one day); createLoadIntent
				// passes 0, which turns the staleness check off.
				long extra_max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
				
				if (extra_filename != null && !"".equals(extra_filename)) {
					Playlist playlist = loadPlaylist(extra_filename, extra_max_age_millisecs);
					
					// Checked after the load returns because a CANCEL can arrive on the main
					// thread during it; any of the three signals counts as cancelled.
					if (cancelled || (loader != null && loader.state == Playlist.PlaylistLoader.LoaderState.CANCELLED
							|| expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(extra_filename, null);
					} else {
						// A null result means loadPlaylist has already set STALE, NOT_FOUND or
						// ERROR_LOADING, and the NOT_LOADED broadcast reports that status.
						if (playlist != null) {
							if (playlist != null) {
								// broadcast message to inform other app components that
								// a new playlist was just loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, extra_filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, extra_filename);
							broadcastManager.sendBroadcast(broadcastIntent); 
						 }
					 }
			     } else {
			    	// Reached when the filename extra is missing or empty; no load is tried.
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(extra_filename, null);
			     }
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
				Playlist playlist;
				
				// the playlist to expand is the current one
				playlist = currentPlaylist;
				
				if (playlist != null) {
					final String playlist_id = playlist.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// supply all four arrays.
					final int extra_files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int extra_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int extra_descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int extra_track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String extra_filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then fails with ERROR_SAVING.
					final boolean extra_save_after_expanding =
						"".equals(extra_filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// ignore the request if the cancelled flag is set 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(extra_files_res_id),
									         titles = resources.getStringArray(extra_titles_res_id), 
									         descs = resources.getStringArray(extra_descriptions_res_id),
									         trackTypes = resources.getStringArray(extra_track_types_res_id);
									
									// The expander starts from the current playlist's lists, and
									// expand combines them with the four resource arrays.
									expander.files = playlist.files;
									expander.titles = playlist.titles;
									expander.descriptions = playlist.descriptions;
									expander.trackTypes = playlist.trackTypes;
									
									playlist = expander.expand(files, titles, descs, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
					
					// Checked after expand returns because a CANCEL may have called
					// expander.cancel() while it ran.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else {
						if (playlist != null) {
				    		setStatus(PlaylistStatus.EXPANDED);
				    		// The expanded playlist goes to AudioService before the EXPANDED
				    		// broadcast goes out.
				    		AudioService.setExpandedPlaylist(playlist);
				    		
				    		if (playlist != null) {
								// broadcast message to inform other app components that
								// the playlist was just expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the loaded playlist, so a later SAVE writes the
								// expanded version.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
						    }

					    	// save the playlist to the file requested
					    	if (extra_save_after_expanding) {
					    		// Runs after the EXPANDED broadcast, so listeners see EXPANDED
					    		// first, then SAVED or an error.
					    		savePlaylist(playlist, extra_filename);
					    	}
					    } else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
					    }
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    } else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	Playlist playlist = currentPlaylist;
		    	// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
		    	// ERROR_SAVING.
		    	savePlaylist(playlist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// cancelling is handled in onStartCommand()
	   		}
		}
	}
	
	
	/**
	 * Fails when the playlist is null or the filename is null or empty, or when save throws
	 * IOException; each of these cases sets ERROR_SAVING and sends an error broadcast with the
	 * filename. The new loader replaces the field, which is why onDestroy skips it while SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failure = playlist == null || filename == null || "".equals(filename);
		if (!failure) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			failure = loader == null;
			if (!failure) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
		    	} catch (IOException e) {
					e.printStackTrace();
					failure = true;
		    	}
			}
		}
		
		if (failure) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Returns null when the load is cancelled, fails, finds no file, or finds stale data. A
	 * cancelled load sets no status here, so status stays LOADING until the caller sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
		    try {
				// The start time is taken before load, so age is measured from the request rather
				// than from when the read finished.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.state == Playlist.PlaylistLoader.LoaderState.CANCELLED) {
					// task was cancelled while loading the file
				} else if (loader.hasFailed()) {
					// task has failed while loading the file
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with MAX_AGE 86,400,000 and a timestamp 90,000,000 ms before
					// startTime, age is 90,000,000, which is over the limit, so the result is
					// STALE. A negative age, meaning a timestamp later than the start, is also
					// stale.
					long age = startTime - loader.timestamp;
					boolean isStale = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Parsing happens only for fresh data, so a stale file is never handed to
						// AudioService.
						playlist = loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.setLoadedPlaylist(playlist);
					}
				} 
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
	 * Every status change passes through here, so the field and the stored preference always stay
	 * in step.
	 */
	private
	void setStatus(PlaylistStatus s) {
		status = s;
		putStatus(STATUS, s);
	}

	
	private
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Reports whatever status is set at the time of the call, so callers set the error status
	 * first; a null filename or id is left out of the intent.
	 */
	private
	void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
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

	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age.
	 */
	static
	Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597233207_3f4e76acb3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	public static
	String getPrefix() {
		return PLAYLISTMANAGER_PREFIX + ".";
	}

	
	/**
	 * commit() writes synchronously, so a status is stored before the broadcast that follows it.
	 */
	private
	void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = 
			getSharedPreferences(PLAYLISTMANAGER_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Returns UNKNOWN when no status has ever been stored, for example before the service first
	 * ran.
	 */
	static
	PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = 
			contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			String value = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		
		return status;
	}

	
	static
	Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static
	void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	static
	boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	static
	boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
		       status == PlaylistStatus.EXPANDING;
	}
	

	static
	boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
		       status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is busy. The CANCEL intent is still queued afterwards, and onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// it handles the CANCEL action by setting the cancelled flag
		// and cancelling the running loader and expander
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Used as the preferences file name and as the prefix for action and broadcast names.
	 */
	static final String PLAYLISTMANAGER_PREFIX = 
			"com.weldania.lguintanchachaofln.Audioplayer_1597233207_3f4e76acb3.PlaylistManager";

	public static final String ACTION_LOAD = 
		PLAYLISTMANAGER_PREFIX + ".action.LOAD";
	static final String ACTION_EXPAND = 
		PLAYLISTMANAGER_PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE = 
		PLAYLISTMANAGER_PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL = 
		PLAYLISTMANAGER_PREFIX + ".action.CANCEL";

	static final String EXTRA_FILENAME = 
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = 
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
	/**
	 * 24 × 3600 × 1000 = 86,400,000 ms, used when a LOAD intent has no max age extra.
	 */
	static final long MAX_AGE = 24 * 3600 * 1000L;
	
	static final String BROADCAST_PLAYLIST_LOADED = 
		PLAYLISTMANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		PLAYLISTMANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		PLAYLISTMANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = 
		PLAYLISTMANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR = 
		PLAYLISTMANAGER_PREFIX + ".broadcast.ERROR";
	/**
	 * Preferences key under which setStatus stores the status name.
	 */
	public static final String STATUS = "STATUS";
}
