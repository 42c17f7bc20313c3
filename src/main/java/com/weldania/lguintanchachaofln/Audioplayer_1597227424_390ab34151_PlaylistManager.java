/*
 * Runs playlist loading, expansion and saving one queued intent at a time on an IntentService
 * worker thread, and reports each outcome as a local broadcast. Every step is written both to the
 * volatile status field and to private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding helpers can answer from any context, even when no worker is running. The playlist is
 * held in a static field: LOAD fills it, EXPAND replaces it with a larger copy and SAVE writes it
 * out. EXPAND and SAVE therefore need a LOAD or a setLoadedPlaylist call first. CANCEL skips the
 * queue in onStartCommand and flags the loader and expander the worker is using.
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

public class Audioplayer_1597227424_390ab34151_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix, which getPackagePrefix exposes; extra keys use
	 * a separate prefix.
	 */
	private static final String NAME_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597227424_390ab34151.PlaylistManager.";
	private static final String ACTION_PREFIX = NAME_PREFIX + "action.";
	private static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597227424_390ab34151.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getLoadedPlaylist and setLoadedPlaylist; while it is null, EXPAND reports ERROR_EXPANDING
	 * and SAVE reports ERROR_SAVING.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * the static helpers read the copy kept in preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and checked by the worker between the steps of LOAD
	 * and EXPAND.
	 */
	private volatile boolean cancelled;
	
	/**
	 * These hold the current expander and loader so that onStartCommand and onDestroy can cancel
	 * them from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistIo;
	
	public Audioplayer_1597227424_390ab34151_PlaylistManager() {
		super(Audioplayer_1597227424_390ab34151_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597227424_390ab34151_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, unlike the default that onHandleIntent
		// applies when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public static String getPackagePrefix() {
		return NAME_PREFIX;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so the answer reflects the last step any instance recorded,
		// even after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. When the
	 * loader only reports cancelled or failed, the status becomes CANCELLED_LOADING or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retv = null;
		playlistIo = new Playlist.PlaylistLoader();
		if (null != playlistIo) {
			try {
				final long started = System.currentTimeMillis();
				playlistIo.readHeader(this, filename);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					// Age is measured from the moment reading began. With a one-day limit, a
					// header stamped 25 hours earlier gives 90,000,000 ms, which is above
					// 86,400,000, so the result is STALE and null; a header stamped 2 hours
					// earlier loads normally.
					long age = started - playlistIo.timestamp;
					// A positive maximum age rejects saved playlists that are older (or dated in the future).
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set and AudioService is told only after the whole playlist has
						// been read; an IOException from readPlaylist skips both.
						retv = playlistIo.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retv);
					}
				} else {
					setStatus(playlistIo.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retv;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1597227424_390ab34151_PlaylistManager.loadedPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retv = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		// Without a stored value the answer is UNKNOWN; a stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		if (null != prefs && prefs.contains(SP_STATUS)) {
			final String value = prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
			retv = PlaylistStatus.valueOf(value);
		}
		return retv;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is left to finish. A loader that is still pending or running is
		// marked cancelled only when the status is not SAVING, and a pending or running expander
		// is cancelled.
		if (PlaylistStatus.SAVING != status && null != playlistIo) {
			if (playlistIo.isPending() || playlistIo.isRunning()) playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends at ERROR_SAVING with an error
		// broadcast; broadcastError leaves out the filename extra when it is null.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces any earlier one, and because the status
			// is now SAVING, onDestroy will not cancel it.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (null != playlistIo) try {
				playlistIo.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// commit writes the preference synchronously on the calling thread, so the persisted
		// status is current before the next step runs.
		this.status = status;
		saveStatus(SP_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field at send time, so callers call setStatus before
		// calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one
				// day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even when a playlist was returned, so a load cancelled
					// after reading finished still ends as CANCELLED_LOADING and the playlist is
					// not stored.
					if (cancelled || (null != playlistIo && playlistIo.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers that call getLoadedPlaylist see the new one.
							loadedPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						final Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status may be STALE, NOT_FOUND or ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field means a concurrent setLoadedPlaylist cannot
				// change the source partway through the expansion.
				final Playlist originalPlaylist = loadedPlaylist;
				if (null != originalPlaylist) {
					String playlistId = originalPlaylist.id;
					// Resource ids default to 0 when absent, and getStringArray then throws
					// Resources.NotFoundException, which nothing here catches.
					int filesStringsArrayId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesStringsArrayId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsStringsArrayId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesStringsArrayId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
						.getStringExtra(EXTRA_FILENAME);
					// For an empty filename, saving is forced off. A null filename keeps the
					// extra's value, so saving can be requested and then ends in savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (null != originalPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.title);
							if (null != expander) {
								String[] files = resources
									.getStringArray(filesStringsArrayId);
								String[] titles = resources
									.getStringArray(titlesStringsArrayId);
								String[] descriptions = resources
									.getStringArray(descriptionsStringsArrayId);
								String[] trackTypes = resources
									.getStringArray(trackTypesStringsArrayId);
								// The expander starts from the original id and title and copies
								// the rest of its metadata, then builds a new playlist from the
								// four resource arrays.
								expander.description = originalPlaylist.description;
								expander.artwork = originalPlaylist.artwork;
								expander.author = originalPlaylist.author;
								expander.category = originalPlaylist.category;
								newPlaylist = expander.addTracks(files,
									titles, descriptions, trackTypes).build();
							}
						}
					}
					if (PlaylistStatus.CANCELLED_EXPANDING == status) {
						// The cancellation has already been reported above.
					} else if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != newPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces the
						// loaded one.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (null != newPlaylist) {
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// Saving runs after the expanded broadcast, so the final status is SAVED
						// or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING when the loaded playlist or
				// the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as an intent arrives, while
			// onHandleIntent takes intents one at a time on the worker. A CANCEL must therefore
			// act here to reach work already in progress.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistIo) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) expander.cancel();
				// stopSelf runs after the flags are set. The intent is still passed to super, and
				// a CANCEL reaching onHandleIntent does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
