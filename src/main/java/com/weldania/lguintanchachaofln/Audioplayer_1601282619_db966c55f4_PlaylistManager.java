/*
 * Runs playlist load, save and expand jobs one at a time on the IntentService worker thread,
 * driven by ACTION_* intents with EXTRA_* values, and reports each outcome as a local broadcast
 * whose action and EXTRA_STATUS tell receivers what happened. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so static helpers such as isLoading can report
 * progress without a service instance. A successful load or expand caches the result in the static
 * currentPlaylist, and SAVE and EXPAND intents act on that cache, so a load or setCurrentPlaylist
 * must come first. Cancellation arrives through onStartCommand, which flags the loader and
 * expander the worker thread is using.
 */
package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601282619_db966c55f4_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Last status set by this instance; broadcastError and broadcastPlaylistNotLoaded send its
	 * name, so it must be set before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Cached copy of current playlist
	private static Playlist currentPlaylist;

	/**
	 * Loader and expander of the running job, volatile because onStartCommand and onDestroy read
	 * them on the main thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL; onHandleIntent checks it after a load and before an expand begins.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Also names the SharedPreferences file that holds the status; getPrefix returns it with a
	 * trailing dot.
	 */
	private static final String PACKAGE_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1601282619_db966c55f4.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
	public static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	/**
	 * When this extra is missing, onHandleIntent falls back to a one-day limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	public Audioplayer_1601282619_db966c55f4_PlaylistManager() {
		super("Audioplayer_1601282619_db966c55f4_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent addressed to this service that accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601282619_db966c55f4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

	/**
	 * Loads the Playlist stored in a given filename if it is not older than maxAgeMillisecs.
	 * 
	 * @param filename The file to read the playlist from
	 * @param maxAgeMillisecs The maximum accepted age, or 0 to accept any age
	 * @return A Playlist, or null if the file is not found, or is older than maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in the field so a cancel from onStartCommand or onDestroy can mark this loader
		// CANCELLED while read is running.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				Playlist playlist = null;
				long now = System.currentTimeMillis();

				// Read the playlist file
				storage.read(this, filename);
				// A cancelled read sets no status here and returns null, so the status stays
				// LOADING; a failed one sets ERROR_LOADING.
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Discard if too old
					long age = now - storage.lastModified;
					// Example: with the default one-day limit of 86,400,000 ms and a file last
					// modified two days ago, age is 172,800,000, so the status becomes STALE and
					// null is returned; a negative age, from a timestamp ahead of the clock, is
					// also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {

						// The playlist is built only after the age check passes; AudioService
						// hears of it here, before onHandleIntent broadcasts it and caches it as
						// currentPlaylist.
						playlist = storage.getPlaylist(this);

						// Success
						setStatus(PlaylistStatus.FRESH);
						
						// Notify AudioService of the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}

				// Null here means the read was cancelled or failed.
				return playlist;
	
			} catch (FileNotFoundException e) {
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				// Some other I/O problem
				e.printStackTrace();
				// NOT_FOUND and ERROR_LOADING both end in a null return, which onHandleIntent
				// reports as PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and a BROADCAST_ERROR with the filename; only a completed write sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while the status is SAVING, which makes onDestroy leave this
			// writer uncancelled.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.write(this, filename);

				// Success
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error report below.
				return;

			} catch (IOException e) {
				// Some other I/O problem
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public static String getPrefix() {
		return PACKAGE_PREFIX + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1601282619_db966c55f4_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus loadStatus = readStatus(context);
		return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expand ends with a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set and a filename is given.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus loadStatus = readStatus(context);
		return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status persisted by setStatus; it is UNKNOWN until some status has been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// The stored string is an enum name written by writeStatus, and valueOf maps it back
			// to the constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Both copies are needed: the field feeds broadcast extras, the preference feeds the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	// ==================================================================================
	// Service lifecycle methods
	// ==================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs once the queue is drained or after stopSelf; a loader is left alone while the status is
	 * SAVING so an unfinished write is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// Stop loading
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop adding tracks
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before super queues the intent; since IntentService handles queued
	 * intents one at a time, a CANCEL waiting in the queue would only be seen after the running
	 * job ends, so it acts here at once on the current loader and expander. The intent is still
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Stop loading
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Stop adding tracks
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, whereas createLoadIntent passes 0 to skip
				// the check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
	
					// Empty filename -- report an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	
				// Return if cancelled
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancellation outranks the load result: even a loaded playlist is then
					// reported as BROADCAST_ERROR with CANCELLED_LOADING and is not cached.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	
				// Broadcast to all subscribers
				if (playlist != null) {
					// broadcastPlaylistLoaded also stores the playlist as currentPlaylist.
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
	
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE always writes the cached currentPlaylist; with no cached playlist it ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The cache is read once into a local; this job keeps working on that reference
				// even if currentPlaylist is replaced meanwhile.
				Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist != null) {
					final String playlistId= existingPlaylist.id;
					// All four resource ids default to 0, which is never a valid resource id, so
					// callers must supply each one or getStringArray in updatePlaylist throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename other than the
					// empty string.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist updatedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else {
						updatedPlaylist = updatePlaylist(existingPlaylist, filesResId, descriptionsResId, titlesResId, trackTypesResId);
					}
					
					// Return if cancelled
					if (expander != null && expander.isCancelled()) {
						// Checked after updatePlaylist returns because onStartCommand or onDestroy
						// may call cancel on the expander while addTracks is running.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					// Broadcast to all subscribers
					if (updatedPlaylist != null) {
						// Order matters: status EXPANDED, then AudioService, then the broadcast
						// that caches the playlist, then the optional save, whose SAVING and SAVED
						// or ERROR_SAVING statuses replace EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify AudioService of the expanded playlist
						AudioService.onPlaylistExpanded(updatedPlaylist);

						if (updatedPlaylist != null) {
							broadcastPlaylistExpanded(updatedPlaylist);
						}
						if (saveAfterExpanding) {
							savePlaylist(updatedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no cached playlist to expand, the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}

		}
	}

	/**
	 * Adds any new files to the playlist.
	 * 
	 * @param playlist The existing playlist
	 * @param filesResId String array resource with the track files
	 * @param descriptionsResId String array resource with the track descriptions
	 * @param titlesResId String array resource with the track titles
	 * @param trackTypesResId String array resource with the track types
	 * @return An updated playlist containing the existing tracks plus any newly added tracks
	 */
	private Playlist updatePlaylist(Playlist playlist, int filesResId, int descriptionsResId, int titlesResId, int trackTypesResId) {
		// The new expander gets the playlist id and name, then the existing tracks, timestamps and
		// position are copied in before addTracks, so the built playlist keeps all existing data
		// and gains the tracks from the resource arrays.
		Resources resources = getResources();
		if (playlist != null && resources != null) {
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (expander != null) {
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);

				// Ensure expander has all of the existing metadata in it
				expander.tracks = playlist.tracks;
				expander.modified = playlist.modified;
				expander.created = playlist.created;
				expander.position = playlist.position;
				return expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		return null;
	}

	/**
	 * Caches the playlist before sending, so getCurrentPlaylist already returns it when the
	 * broadcast goes out.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Cache this
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.a(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}

	/**
	 * Replaces the cached playlist with the expanded one before sending, so later SAVE and EXPAND
	 * intents use it.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Cache this
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.a(intent);
	}

	/**
	 * Sent for every load that ended with no playlist and no cancellation flag.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers the reason: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
		// if the read was cancelled without an exception.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}
	
	/**
	 * EXTRA_STATUS is always present, taken from the status field; filename and playlist id are
	 * added only when non-null, so receivers must allow for either being absent.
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
		broadcastManager.a(intent);
	}
}
