/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step stores a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll progress through
 * readStatus and the is... helpers without binding to the service. A successful load or expansion
 * replaces the static currentPlaylist, which later expand and save requests read, so expand and
 * save do nothing useful until a load has succeeded. Cancel requests are caught in onStartCommand
 * on the main thread, which flags the running loader or expander before the queued intent is
 * reached.
 */
package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597237185_88bb9c950d_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.weldania.lguintanchachaofln";
	/**
	 * All action and broadcast names and the preferences file name derive from CL, while the
	 * EXTRA_ keys use a different prefix built from PACKAGE.
	 */
	private static final String CL = PACKAGE + ".Audioplayer_1597237185_88bb9c950d.PlaylistManager";
	private static final String PREFS = CL;
	private static final String STATUS = "STATUS";
	public static final String ACTION_LOAD = CL + ".action.LOAD";
	public static final String ACTION_EXPAND = CL + ".action.EXPAND";
	public static final String ACTION_SAVE = CL + ".action.SAVE";
	public static final String ACTION_CANCEL = CL + ".action.CANCEL";
	public static final String BCAST_PLAYLIST_LOADED = CL + ".broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = CL + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_SAVED = CL + ".broadcast.PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_EXPANDED = CL + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_ERROR = CL + ".broadcast.ERROR";
	public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS  = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID  = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID  = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Mirrors the stored status so broadcastError and onDestroy can read it without touching
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared here, so once set it holds for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist is shared by every instance of the service and outlives a stopped
	 * service within the same process.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1597237185_88bb9c950d_PlaylistManager() {
		super("Audioplayer_1597237185_88bb9c950d_PlaylistManager");
	}
	
	/**
	 * Returns CL plus a dot, which is the start of every ACTION_ and BCAST_ name but not of the
	 * EXTRA_ keys.
	 */
	public static final String getPrefix() {
		return CL + ".";
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Create an intent for the {@code Audioplayer_1597237185_88bb9c950d_PlaylistManager} to load a playlist.
	 * @param filename The file name of a playlist.
	 * @return The intent.
	 */
	static final Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597237185_88bb9c950d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// whatever its age; without this extra onHandleIntent would apply the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static final boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * If no status has been stored yet, this returns UNKNOWN.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit(); 
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns; every caller runs on the worker thread.
				edit.commit();
			}
		}
	}
	
	/**
	 * Must run before broadcastError, which reads the status field into the error broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String relativePath) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, relativePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was set just before, e.g. NOT_FOUND or CANCELLED_EXPANDING, so
		// receivers can tell errors apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast method uses it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels unprocessed loading or expanding operations.
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader field holds the loader created by savePlaylist, so it is
			// left alone and the save can finish.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAge;
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// LOADING has already been stored, so an empty or missing filename moves the
				// status straight to ERROR_LOADING.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Returns null when the file is stale, missing, failed or cancelled; loadPlaylist
				// has already set the matching status.
				playlist = loadPlaylist(filename, maxAge);
				// If cancel was invoked or the loader or expander was cancelled,
				// don't send PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())
				) {
					// A cancelled loader leaves the status at LOADING, so the cancellation is
					// recorded here.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent intent1 = new Intent();
					intent1.setAction(BCAST_PLAYLIST_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast so that receivers calling getCurrentPlaylist
					// get the new playlist; the status stays FRESH as set by loadPlaylist.
					currentPlaylist = playlist;
					intent1.putExtra(EXTRA_FILENAME, filename);
					intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(intent1);
				} else {
					Intent intent1 = new Intent();
					intent1.setAction(BCAST_PLAYLIST_NOT_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// Lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
					intent1.putExtra(EXTRA_STATUS, status.name());
					intent1.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent1);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Get the current playlist identifier.
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field so that one playlist is used for the whole
				// expansion.
				Playlist playlist1 = currentPlaylist;
				Playlist playlist2 = null;
				String playlistId;
				if (playlist1 != null)
					playlistId = playlist1.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get the identifiers of the resources to expand from.
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				// All four resource ids are required, since getStringArray throws
				// Resources.NotFoundException for an id of 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces false; a null filename still reads the flag, and
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) == false) ?
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				// Perform the expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist1 != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
						if (expander != null) {
							String[] files, titles, descriptions, trackTypesStr;
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypesStr = resources.getStringArray(trackTypesResId);
							// Carries the position, repeat, shuffle and playback state over, so
							// the expanded playlist resumes where the old one was.
							expander.currentIndex = playlist1.currentIndex;
							expander.repeat = playlist1.repeat;
							expander.shuffle = playlist1.shuffle;
							expander.playbackPosition = playlist1.playbackPosition;
							playlist2 = expander.expand(files, titles, descriptions, trackTypesStr).getResult();
						}
					} else
						playlist2 = null;
				} else
					playlist2 = null;

				// If the expansion was cancelled, report it instead of PLAYLIST_EXPANDED.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist2 != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded result, before currentPlaylist
					// switches to it.
					AudioService.playlistExpanded(playlist2);
					Intent intent1 = new Intent();
					intent1.setAction(BCAST_PLAYLIST_EXPANDED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist2;
					intent1.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
					localBroadcastManager.sendBroadcast(intent1);
					// Saving happens after the EXPANDED broadcast, so the status then moves on
					// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist2, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename;
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action;
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stops the service so that onDestroy runs and cancels any pending loader or
				// expander as well.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus;
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the request. Example: maxAge
				// 86400000 and a file last changed two days earlier give an age near 172800000,
				// which is greater than maxAge, so the status is STALE and null is returned.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				// If loading was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModif = loader.lastModified;
					long age = time - lastModif;
					// If the track list needs to be refreshed.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the loaded playlist before onHandleIntent
						// broadcasts it.
						AudioService.playlistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise never get its own NOT_FOUND status.
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field, which onDestroy leaves alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returns early so that the error status below is set only on invalid input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Lets other code replace the shared playlist without sending an intent to the service.
	 */
	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
