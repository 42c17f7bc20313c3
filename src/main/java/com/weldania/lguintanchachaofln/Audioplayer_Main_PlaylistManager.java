/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. Each outcome is reported as an intent with a BROADCAST_ action, handed to
 * broadcastManager. Each status change is also written to private shared preferences, so other
 * components can poll it through readStatus and the is* helpers. A loaded or expanded playlist is
 * kept in the static currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND
 * or setCurrentPlaylist left there. ACTION_CANCEL is intercepted in onStartCommand on the main
 * thread, where it can flag the running loader and expander while onHandleIntent is still busy.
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

public class Audioplayer_Main_PlaylistManager extends IntentService {
	/**
	 * Serves both as the shared-preferences file name and as the prefix of every action and
	 * broadcast string.
	 */
	private static final String NAME = "com.weldania.lguintanchachaofln.Audioplayer_1581823242_e3fcea1961.PlaylistManager";

	static final String ACTION_LOAD = NAME + ".action.LOAD";
	static final String ACTION_EXPAND = NAME + ".action.EXPAND";
	static final String ACTION_SAVE = NAME + ".action.SAVE";
	static final String ACTION_CANCEL = NAME + ".action.CANCEL";

	public static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED =
			NAME + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			NAME + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = 
			NAME + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = NAME + ".broadcast.ERROR";
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy touch them on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance that IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;

	private static final String SHAREDPREFS_STATUS = "STATUS";

	/**
	 * Only assigned in onCreate, so the broadcast helpers depend on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_Main_PlaylistManager() {
		super("Audioplayer_1581823242_e3fcea1961_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
														 null, context, 
														 Audioplayer_Main_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on every failure path and sets the matching status. A failed or cancelled load
	 * leaves the status at LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null) {
			try {
				// Taken before the file is read, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);

				if (fileLoader.isFailed() || fileLoader.isCancelled())
					return playlist;

				long diffTime = now - fileLoader.timeStamp;

				// Example: with a max age of 86400000 and a file stamped two days earlier,
				// diffTime is 172800000, so the playlist is reported STALE. A stamp later than
				// now, with a negative diff, is also treated as stale.
				if (maxAgeMillis > 0 &&
						(diffTime < 0 || diffTime > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = fileLoader.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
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
	 * Returns UNKNOWN when nothing has been stored yet. The stored value is always written with
	 * name() by putStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains(SHAREDPREFS_STATUS)) {
			status =
				PlaylistStatus.valueOf(
						sharedPrefs.getString(SHAREDPREFS_STATUS,
																	PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix()
	{
		return NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);

			if (fileLoader != null) {
				try { 
					fileLoader.save(this, filename);
					// SAVED is set before the broadcast, so receivers that read the status see the
					// finished state.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory copy, used by this instance's broadcasts, in step with the persisted
	 * copy read by other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHAREDPREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences =
				getSharedPreferences(NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so a receiver can tell which stage failed. The filename and
	 * playlist id are added only when they are non-null.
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than a live instance, so they work from any
	 * component with a context.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left alone, so the file write is not cut off. Otherwise, a loader that
	 * is still loading or saving is marked CANCELLED.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isLoading() || fileLoader.isSaving()) {
					fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isDone()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, which is the only point where a cancel
	 * can reach work already running in onHandleIntent. The intent is still passed to super, so it
	 * is also queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		/* special handling for ACTION_CANCEL */
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (fileLoader != null)
				fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				/* default maximum age: one day */
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation takes precedence over any result, and a failed loader is reported
				// as CANCELLED_LOADING as well.
				if (cancelled ||
						(fileLoader != null &&
						 fileLoader.isFailed()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is handed off, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
															 playlist.playlistId);
						broadcastManager.a(broadcast);
					}
				} else {
					// Reached when loadPlaylist returns null without a cancel, such as a stale
					// file, a missing file or an I/O error. The status it set travels with the
					// intent.
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_STATUS,
													 status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.a(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.playlistId;

					// Missing ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					final int filesResourceId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test. savePlaylist
					// then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;

					/* Special handling for ACTION_CANCEL */
					if (cancelled) {
						// A cancel that arrived before expansion started is reported here, using
						// the id of the playlist that would have been expanded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
					} else if (currentPlaylist != null) {

						Resources resources = getResources();

						if (resources != null) {
							expander =
									new Playlist.PlaylistExpander(currentPlaylist.playlistId,
																			 currentPlaylist.folder);

							if (expander != null) {
								String[] filesArray =
										resources.getStringArray(filesResourceId);
								String[] titlesArray =
										resources.getStringArray(titlesResourceId);
								String[] descriptionsArray =
										resources.getStringArray(descriptionsResourceId);
								String[] trackTypesArray =
										resources.getStringArray(trackTypesResourceId);

								// Copies the metadata across, so the rebuilt playlist keeps the
								// current title, description, author and source.
								expander.title = currentPlaylist.title;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.source = currentPlaylist.source;

								playlist = expander.withTracks(filesArray,
										titlesArray, descriptionsArray, trackTypesArray).
										build();
							}
						}
					}

					// Prevents a second error broadcast for a cancel already reported above.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the newly expanded playlist.
						AudioService.playlistExpanded(playlist);

						if (playlist != null) {
							Intent intent3 = new Intent();
							intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent3.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							currentPlaylist = playlist;
							intent3.putExtra(EXTRA_PLAYLIST_ID,
															 playlist.playlistId);
							broadcastManager.a(intent3);
						}

						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVING, then to SAVED or
							// ERROR_SAVING, so EXPANDED does not persist.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error carries a null playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* ACTION_CANCEL is handled in onStartCommand */
			}
		}
	}
}
