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
 * An {@link IntentService} subclass for handling asynchronous Playlist loading, expanding
 * and saving requests in a background thread.
 */
public class Audioplayer_1597236398_037f1de628_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts are named under this prefix, which getActionPrefix exposes. Extra
	 * keys use a shorter namespace and are shared by request intents and result broadcasts.
	 */
	private static final String ACTION_PREFIX =
		"com.weldania.lguintanchachaofln.Audioplayer_1597236398_037f1de628.PlaylistManager.";
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_FILENAME =
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID =
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
		"com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PREFIX
		= "com.weldania.lguintanchachaofln.Audioplayer_1597236398_037f1de628.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR
		= BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED
		= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String PREFS_NAME
		= "com.weldania.lguintanchachaofln.Audioplayer_1597236398_037f1de628.PlaylistManager";
	private static final String PREFS_KEY_STATUS
		= "STATUS";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
	 * hence volatile. No shown code resets it.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Written by the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel the running operation.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives any one service instance within the process and is read by every
	 * later EXPAND and SAVE intent.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1597236398_037f1de628_PlaylistManager() {
		super("Audioplayer_1597236398_037f1de628_PlaylistManager");
	}

	/**
	 * Returns an Intent for loading a playlist.
	 *
	 * @param context the Context that will use the returned Intent
	 * @param filename the descriptor of the playlist file to be loaded
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597236398_037f1de628_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * If maxAgeMillis is positive and the playlist is older than it, the playlist is not used.
	 *
	 * @param filename the descriptor of file from where to load the playlist
	 * @param maxAgeMillis the maximum age in milliseconds for a play list file to be considered
	 * 		valid
	 * @return the Playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: now 100000 and timestamp 40000 give an age of 60000 ms, which the
					// one-day limit of 86400000 accepts. A timestamp after now gives a negative
					// age.
					long age = now - playlistLoader.timestamp;
					// A positive maximum age rejects files that are too old or dated in the future
					if (maxAgeMillis <= 0
						|| (age >= 0
						&& age <= maxAgeMillis)) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// A stale file is never read, so null is returned and the caller
						// broadcasts PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param context the context of the application
	 * @return the status of the current Playlist
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Status is read from preferences rather than from the instance field, so these static
		// queries work without a running service.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String status = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws for a stored name that no longer matches a constant, so renaming
				// a PlaylistStatus value breaks names already stored.
				playlistStatus = PlaylistStatus.valueOf(status);
			}
		}
		return playlistStatus;
	}

	/**
	 * Returns the String prefix used to name actions and broadcast events
	 * @return the String prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Allows overriding the current playlist to be used.
	 *
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 *
	 * @param playlist the playlist to be saved to file
	 * @param filename the name of the file where to save the playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename, or a null playlist, skips the write and ends in ERROR_SAVING.
		boolean savedOk = playlist!= null && filename != null && !EMPTY.equals(filename);
		if (savedOk) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Sent only after write returns without throwing.
					sendSavedBroadcast(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					savedOk = false;
				}
			}
		}
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here, and sendErrorBroadcast then omits the extra.
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Sets the status of the current playlist operation in progress or last carried out.
	 *
	 * @param status the status of the current playlist operation in progress or last carried out
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus reflects the change as soon as this returns.
		saveStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Broadcasts the event of the completion of the save action.
	 *
	 * @param filename the filename where the saved playlist is stored
	 */
	private void sendSavedBroadcast(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}

	/**
	 * Saves the given status into the preferences for this class under the given key.
	 *
	 * @param key the preferences key under which to save the status
	 * @param status the status to save
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error event.
	 *
	 * @param filename the filename used in relation with the erroneous playlist operation
	 * @param playlistId the ID of the playlist used in relation with the erroneous playlist operation
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.a(intent);
	}

	/**
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * @param context the context of the application
	 * @return true if the service is expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the context of the application
	 * @return true if the service is loading or expanding a playlist
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the context of the application
	 * @return true if the service is saving or expanding a playlist
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing while the status is SAVING is not cancelled, so a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the single worker thread, one intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoading reports true for the whole load, including the
				// empty-filename error path.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																 86400000L /* one day */);
				if (filename == null || EMPTY.equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any of the three cancellation signals reports CANCELLED_LOADING, even when a
					// playlist was read.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current only on a successful, uncancelled load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
							// loader was cancelled without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.a(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				// Each array id must name a string array. With the default of 0, getStringArray
				// throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !EMPTY.equals(filename) &&
										   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelRequested) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.category = sourcePlaylist.category;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getResult();
						} else {
							playlist = null;
						}
					}
				}
				// A cancel from onStartCommand during expand discards the result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener receives the expanded playlist, and only afterwards is
					// currentPlaylist replaced by it.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.a(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Runs after EXPANDED is set and broadcast, so the status then moves on to
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Called after both cancellations are flagged. super still queues the cancel intent,
			// which onHandleIntent ignores.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String EMPTY = "";

}
