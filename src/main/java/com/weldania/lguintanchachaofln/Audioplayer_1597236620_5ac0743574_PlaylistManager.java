/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through LocalBroadcastManager broadcasts, and holds the result in a static
 * currentPlaylist that other components share. Every step writes a PlaylistStatus name to private
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can read progress from any
 * context without a service instance. A CANCEL intent is caught in onStartCommand on the main
 * thread, ahead of the queue, where it sets a flag and cancels the live loader or expander.
 * onHandleIntent checks these after its work returns. EXPAND works on whatever currentPlaylist a
 * prior LOAD or setCurrentPlaylist left, and can chain into a save.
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

public class Audioplayer_1597236620_5ac0743574_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; LOAD and EXPAND replace it on success and SAVE
	 * writes it out.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds whichever loader ran last, whether it was reading or saving, so onDestroy and
	 * onStartCommand can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared on this instance; stopSelf ends the instance,
	 * so a later start begins with false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; onDestroy reads it to leave a save
	 * running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private static final String FULLY_QUALIFIED_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597236620_5ac0743574.PlaylistManager";
	private static final String PREFIX = FULLY_QUALIFIED_NAME + ".";
	// Intent extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Exposes the action prefix so receivers can match the public broadcast actions.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a saved copy of filename is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597236620_5ac0743574_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they answer from any
	 * context even when no service instance exists; the value is whatever was last committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(FULLY_QUALIFIED_NAME, 0);

		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public Audioplayer_1597236620_5ac0743574_PlaylistManager() {
		super(Audioplayer_1597236620_5ac0743574_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// Set here because getInstance needs the attached service context, which a field
		// initializer would not yet have.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is skipped so the save in progress is left to finish; a reading
		// loader or any expander still running or pending is cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Status goes to LOADING first, so isLoadingOrExpanding reports true while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loadPlaylist returns because a CANCEL can arrive on the main
					// thread while it runs; if the flag, the loader or the expander is marked
					// cancelled, the result becomes CANCELLED_LOADING and an error broadcast, even
					// when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Assigned before the broadcast goes out, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = loadedPlaylist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the playlist already in currentPlaylist with track data read from four
				// string-array resources, whose ids come from extras that default to 0 when
				// absent.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap it
				// mid-expansion.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the boolean extra and a filename other than the empty
					// string; savePlaylist repeats the null and empty check and reports
					// ERROR_SAVING when it fails.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL that arrived before this intent was handled skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
									
								if (expander != null) {
									// The four arrays go to addTracks together; the header fields
									// below are copied from the source playlist so the built
									// playlist keeps them.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.image = playlist.image;
									expander.author = playlist.author;
									expander.date = playlist.date;
									expandedPlaylist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
								}
							}
						}
					}
					
					// onStartCommand or onDestroy may cancel the expander while addTracks runs,
					// and that cancellation overrides any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expansion before currentPlaylist changes and
						// the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs on the same worker thread after the broadcast, moving the status
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist was loaded or set, so there is nothing to expand and the error
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one by one, so a CANCEL queued behind a long load would
		// wait; catching it here, on the main thread, lets it reach the running loader and
		// expander at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING
	 * saying why, or with the status left unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before the load, so the load's own duration does not count
				// toward the file's age.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliSecs = nowMillisecs - loader.lastModified;

					// Example with the default max age: a file modified 2 days ago gives an age of
					// 172,800,000 ms, which is over 86,400,000, so it is STALE. A lastModified in
					// the future gives a negative age, also STALE unless the max age is 0 or less.
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// reversing the two would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Status moves to SAVING before the loader is created, so onDestroy sees SAVING and
			// leaves this loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioe) {
					// Only IOException is caught; saved stays false and the shared error path
					// below reports it.
					ioe.printStackTrace();
				}
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or a failed write, each of which
		// broadcasts ERROR_SAVING with the filename.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Both the field and the preference are updated, so instance code and the static readers
		// agree.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(FULLY_QUALIFIED_NAME, 0);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, so readStatus can see the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first because EXTRA_STATUS copies the field; the filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
