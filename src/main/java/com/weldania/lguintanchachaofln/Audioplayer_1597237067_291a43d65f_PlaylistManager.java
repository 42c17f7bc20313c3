/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and intercepts cancel requests on the main thread in onStartCommand. Each step's status is kept
 * in a volatile field and also committed to private SharedPreferences, so the static query methods
 * can read it from any component without a service instance. Results go out as local broadcasts
 * that carry only the filename, playlist id or status name. The Playlist object itself is handed
 * over through the static currentPlaylist field, which is set just before the loaded or expanded
 * broadcast is sent. Cancellation sets flags on the current loader or expander, and the worker
 * checks them after each load or expand finishes.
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

public class Audioplayer_1597237067_291a43d65f_PlaylistManager extends IntentService
{
	/**
	 * Shared by every component in the process; broadcastLoaded and broadcastExpanded assign it
	 * before sending, so a receiver can fetch the new playlist with getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast send its name as STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so during SAVING it holds the saving loader rather than
	 * a loading one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent, and nothing in the class clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public static final String ACTION_LOAD   = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.action.CANCEL";


	private static final String STATUS_KEY = "STATUS";

	private static final String PREFS_NAME = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager";

	public static final String PLAYLIST_LOADED_ACTION = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.broadcast.ERROR";

	public static final String FILENAME_EXTRA = "com.exampleapps.lguintanchachaofln.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.exampleapps.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.exampleapps.lguintanchachaofln.PlaylistManager.extra.STATUS";
	public static final String FILES_RES_ID_EXTRA = "com.exampleapps.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.exampleapps.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.exampleapps.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.exampleapps.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.exampleapps.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private, so only createLoadIntent sets it, and it sets 0, which turns off the age check in
	 * loadPlaylist; intents without it fall back to DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.exampleapps.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string always comes from an
	 * enum name() in putStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY))
		{
			result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597237067_291a43d65f_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	public static String getPrefix()
	{
		return "com.exampleapps.lguintanchachaofln.Audioplayer_1597237067_291a43d65f.PlaylistManager.";
	}

	public Audioplayer_1597237067_291a43d65f_PlaylistManager()
	{
		super("Audioplayer_1597237067_291a43d65f_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During SAVING the loader is the one performing the save, so it is left alone; otherwise
		// a running or pending load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist result;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				result = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation takes precedence over the status loadPlaylist already set. A load
				// cancelled mid-way leaves ERROR_LOADING, and this replaces it with
				// CANCELLED_LOADING. An expander left over from an earlier EXPAND handled by this
				// instance also counts.
				if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result == null)
				{
					// The status field already holds NOT_FOUND, STALE or ERROR_LOADING.
					Intent loadResultIntent = new Intent();
					// Receivers read STATUS_EXTRA to tell NOT_FOUND, STALE and ERROR_LOADING
					// apart.
					loadResultIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadResultIntent.putExtra(STATUS_EXTRA, status.name());
					loadResultIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(loadResultIntent);
				} else
				{
					broadcastLoaded(filename, result);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistID;
				if (playlist == null)
				{
					playlistID = null;
				} else
				{
					playlistID = playlist.id;
				}
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing id reads as 0, and Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must
				// supply all four.
				int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename passes this test. The save is then attempted, and savePlaylist
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				// Don't go any further if the user cancelled expanding.
				Playlist newPlayist;
				// The flag is checked before starting the expansion; the expander's own cancel
				// state is checked after it returns.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					newPlayist = null;
					return;
				} else
				{
					newPlayist = expand(playlist, filesResID, titlesResID, descriptionsResID, trackTypesResID);
				}
				if ((expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (newPlayist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the old playlist object; the new one becomes current
					// only inside broadcastExpanded.
					AudioService.onPlaylistReplaced(playlist);
					broadcastExpanded(newPlayist);
					if (saveAfterExpanding)
					{
						// Runs after the expanded broadcast, so the status moves on from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(newPlayist, filename);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				Playlist playlist = getCurrentPlaylist();
				// Saves whatever the static field holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// IntentService queues intents behind the one being handled, so cancel must act here
			// on the main thread to reach a running load or expand. The super call below still
			// queues the cancel intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which repeats the cancellation of any
				// running or pending loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the in-memory status, used by broadcasts, in step with the persisted copy read by the
	 * static getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	private void putStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a receiver calling getStatus after the following
				// broadcast already sees the new value.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist newPlayist, String filename)
	{
		// Fails fast with ERROR_SAVING for a null playlist or a null or empty filename, without
		// creating a loader.
		if ((newPlayist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field, so onDestroy sees SAVING and does not mark this loader
		// cancelled.
		loader = new Playlist.PlaylistLoader(newPlayist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e)
			{
				// Any IOException from save falls through to ERROR_SAVING and an error broadcast.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Builds a new playlist that keeps the current playlist's id, title, description, category,
	 * artwork and settings and adds tracks read from four string-array resources. It returns null
	 * when there is no current playlist or no Resources object. The expander is stored in the
	 * field so that onStartCommand and onDestroy can cancel it.
	 */
	private Playlist expand(
			Playlist currentPlayList,
			int filesResID,
			int titlesResID,
			int descriptionsResID,
			int trackTypesResID
	)
	{
		if (currentPlayList == null)
		{
			return null;
		}
		Playlist newPlaylist = null;
		Resources resources = getResources();
		if (resources != null)
		{
			expander = new Playlist.PlaylistExpander(currentPlayList.id, currentPlayList.title);
			if (expander != null)
			{
				String[] newFilenames = resources.getStringArray(filesResID);
				String[] newTitles = resources.getStringArray(titlesResID);
				String[] newDescriptions = resources.getStringArray(descriptionsResID);
				String[] newTrackTypes = resources.getStringArray(trackTypesResID);
				expander.description = currentPlayList.description;
				expander.category = currentPlayList.category;
				expander.artwork = currentPlayList.artwork;
				expander.settings = currentPlayList.settings;
				newPlaylist = expander.addTracks(newFilenames, newTitles, newDescriptions, newTrackTypes).build();
			}
		}
		return newPlaylist;
	}

	/**
	 * Sends nothing for a null playlist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist itself is shared through the static field;
			// the intent only carries its id.
			setCurrentPlaylist(playlist);
			loadedIntent.putExtra(FILENAME_EXTRA, filename);
			loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastExpanded(Playlist newPlaylist)
	{
		if (newPlaylist != null)
		{
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist is shared through the static field;
			// the intent only carries its id.
			setCurrentPlaylist(newPlaylist);
			expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent loadResultIntent = new Intent();
		loadResultIntent.setAction(PLAYLIST_SAVED_ACTION);
		loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadResultIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(loadResultIntent);
	}

	/**
	 * The status extra is taken from the field, so setStatus must run before this call. Filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null)
		{
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the loaded playlist only when the load succeeds and its timestamp is recent enough.
	 * Otherwise it returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Status moves to ERROR_LOADING here; a cancelled load is then reported as
				// CANCELLED_LOADING by onHandleIntent.
				if (loader.isCancelled() || loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: maxAgeMillis 86,400,000 and a file stamped 30 hours ago gives ageMillis
				// 108,000,000, which is greater, so the result is STALE. A timestamp later than
				// loadTime gives a negative age and is also treated as STALE.
				long ageMillis = loadTime - loader.timestamp;
				if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				} else
				{
					Playlist playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before any broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
}
