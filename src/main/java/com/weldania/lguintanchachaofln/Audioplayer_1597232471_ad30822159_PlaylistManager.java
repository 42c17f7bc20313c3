/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by a result intent handed to the LocalBroadcastManager. Every step
 * records a PlaylistStatus both in the volatile field and in shared preferences, so other
 * components can query it through readStatus and its helpers. The static loadedPlaylist links the
 * requests: it is set when a load or expand broadcast is built, and later expand and save requests
 * read it, so an expand only works after a load or setCurrentPlaylist. CANCEL intents act at once
 * in onStartCommand by flagging the running loader or expander.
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

public class Audioplayer_1597232471_ad30822159_PlaylistManager extends IntentService {

	// IPC
	public static String getActionPrefix() {
		// Every action and broadcast name below starts with this prefix.
		return ACTION_PREFIX;
	}
	private static final String ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597232471_ad30822159.PlaylistManager.";

	/**
	 * Extra keys use a shorter prefix than the actions, without the Audioplayer segment.
	 */
	private static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 turns off the age check in loadPlaylist; if the extra is absent, onHandleIntent
	 * uses 86400000 ms, which is one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Status and playlist id extras are set only on outgoing broadcasts, never read from requests.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * current playlist status
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * current playlist
	 */
	private static Playlist loadedPlaylist;

	/**
	 * playlist loader
	 */
	volatile private Playlist.PlaylistLoader playlistFile;

	/**
	 * playlist expander
	 */
	volatile private Playlist.PlaylistExpander expander;

	/**
	 * cancellation requested
	 */
	volatile private boolean cancelled;

	/**
	 * Used to broadcast status and result changes
	 */
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1597232471_ad30822159_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1597232471_ad30822159_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates a load intent
	 *
	 * @param context
	 * @param fileName
	 *            filename to be loaded
	 * @return an intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
	    // The max age is set to 0, so loads started through this intent never end as STALE.
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597232471_ad30822159_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
	    return intent;
	}

	/**
	 * Returns null whenever the playlist is not read; the status then shows why. On success the
	 * status is FRESH and AudioService is told first, but loadedPlaylist is only set later, by
	 * broadcastLoaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist playlist = null;

		// Kept in a field so that onStartCommand and onDestroy can mark this read CANCELLED while
		// it runs.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// check file age
				long now = System.currentTimeMillis();
				playlistFile.read(this, fileName);
				// Returns null; a cancel leaves the status as the caller set it, LOADING.
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// the file has not been read
					return playlist;
				}
				// The age counts from before the read, so time spent reading is not added; e.g. a
				// timestamp two days back gives 172800000, above a 86400000 limit, so STALE.
				long age = now - playlistFile.timestamp;
				// if maxAge is set, and the age is inconsistent or too big, return null
				if (maxAgeMillis > 0) {
					// A negative age means the file's timestamp lies after now.
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// access
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing is stored; valueOf throws IllegalArgumentException if
		// the stored text is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// read shared preferences
		SharedPreferences sp = context.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597232471_ad30822159.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		// Static, so every instance and caller in the process shares one playlist, and it outlives
		// a destroyed service.
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		// The broadcaster has to exist before onHandleIntent runs, since every branch ends in a
		// broadcast.
		super.onCreate();
		// get broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// attempt to stop the loader and the expander
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on a background thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService queues the intents, so load, expand and save never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel wins over any result, even a loaded playlist.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// The broadcast carries the current status: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the read was cancelled.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.a(broadcastIntent);
					}
					else { // playlist != null
					    broadcastLoaded(fileName, playlist);
					}
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				// playlist must be loaded (or may have just been loaded) at this point
				if (playlist != null) {
				    // Kept because broadcastExpanded replaces loadedPlaylist, and the error
				    // broadcasts report the id from before expansion.
				    String originalPlaylistId = playlist.id;
                    boolean saveAfterExpanding = false;
				    // recover intent extras
				    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, so saving may be asked for with null;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
					    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// expand the playlist
					Playlist expandedPlaylist = null;
					// check for interruption
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
					    Resources res = this.getResources();
					    if (res != null) {
    						// create expander
    						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    						if (expander != null) {
    							// obtain arrays of other parameters from resource files
    						    String[] files = res.getStringArray(filesResId);
    							String[] titles = res.getStringArray(titlesResId);
    							String[] descriptions = res.getStringArray(descriptionsResId);
    							String[] trackTypes = res.getStringArray(trackTypesResId);

    							// supply current values of the playlist parameters
    							expander.mode = playlist.mode;
    							expander.options = playlist.options;
    							expander.settings = playlist.settings;
    							expander.flags = playlist.flags;

    							// expand
    							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
    						}
        				}
					}
					// A cancel made during expansion overrides any expanded result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
					    // Order: set EXPANDED, notify AudioService, broadcast (which swaps
					    // loadedPlaylist), then save the expanded playlist if asked.
					    setStatus(PlaylistStatus.EXPANDED);
					    // AudioService receives the expanded playlist. loadedPlaylist
					    // becomes the expanded one in broadcastExpanded.
					    AudioService.onPlaylistExpanded(expandedPlaylist);
					    // broadcast back
					    broadcastExpanded(originalPlaylistId, expandedPlaylist);
					    if (saveAfterExpanding)
					        savePlaylist(expandedPlaylist, fileName);
					}
					else { // playlist not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else { // playlist not loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing is loaded this is null, and savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null name or an empty name fails at once without touching the loader
		// field.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// set status to saving so that we cannot kill this thread
		setStatus(PlaylistStatus.SAVING);

		// The writer replaces any previous loader in the shared field.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.write(this, fileName);
				// no exception: successful save
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			}
			catch (IOException ioex) {
				// The failure is printed, and the code then falls through to ERROR_SAVING below.
				ioex.printStackTrace();
			}
		}
		// failed to save playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { // set flag
				// This flag is never reset, so it stays set for the rest of this instance's life.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which tries to cancel the loader and
				// expander a second time.
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		// The field serves this instance and the preferences serve readStatus callers; both must
		// be updated together.
		this.status = status;
		saveStatus("STATUS", status);
	}
	private void saveStatus(String key, PlaylistStatus status) {
		// write shared preferences
		SharedPreferences sp = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597232471_ad30822159.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				ed.commit();
			}
		}
	}

	private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // save a reference for other components to the current playlist
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.a(broadcastIntent);
        }
	}

	private void broadcastExpanded(String originalPlaylistId, Playlist expandedPlaylist) {
	    if (expandedPlaylist != null) {
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        // save a reference for other components to the current playlist
		    loadedPlaylist = expandedPlaylist;
		    // This intent carries only the new id, not the file name or the original id.
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    broadcaster.a(broadcastIntent);
	    }
	}

	private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.a(broadcastIntent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus first; each caller here does.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.a(broadcastIntent);

	}


}
