/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through a
 * PlaylistLoader, EXPAND builds a larger playlist from resource string arrays through a
 * PlaylistExpander, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in the status field and in shared preferences, so the static helpers can
 * answer from any ContextWrapper without a service instance. Results go out as broadcast Intents
 * handed to broadcastManager. The static currentPlaylist holds what LOAD and EXPAND produce and
 * what SAVE writes. A CANCEL intent takes effect in onStartCommand by marking the loader or
 * expander in use.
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

public class Audioplayer_1601282455_77b60abf55_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every result and error broadcast goes through it.
	 */
	private android.support.v4.content.c broadcastManager;

	/**
	 * Shared across instances and with other classes through the static accessors, so it outlives
	 * any one service instance; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set its state to
	 * CANCELLED while the worker thread is inside load or save; savePlaylist also stores its
	 * saving loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Volatile for the same reason as loader: the main thread cancels it while the worker thread
	 * is building.
	 */
	private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set; broadcasts read this, while getStatus reads the
     * persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Nothing resets it within an instance, so after a CANCEL each later EXPAND ends as
	 * CANCELLED_EXPANDING and each later LOAD as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1601282455_77b60abf55_PlaylistManager()
	{
		super("Audioplayer_1601282455_77b60abf55_PlaylistManager"); }

	/**
	 * Prefix of the action strings matched here; appending "action.LOAD" gives the LOAD action,
	 * and "broadcast.ERROR" gives the error broadcast.
	 */
	public static String getActionPrefix()
	{
		return "com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager."; }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist; }

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return ((getStatus(context)) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus from any instance, including
	 * one that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = (getStatus(context));
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = (getStatus(context));
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the STATUS key from the preferences file persistStatus writes, returning UNKNOWN when
	 * the key is absent; the stored value is an enum name, so "FRESH" becomes
	 * PlaylistStatus.FRESH.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Returns null on stale, missing, unreadable, cancelled or failed loads. Cancelled loads set
	 * no status here, so the status stays as the caller left it; failed ones set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so the age is measured from when this request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long loadAge = now - (loader.timestamp);
					// Example: maxAge 86400000 and a loader timestamp 3600000 ms old gives loadAge
					// 3600000, which is accepted; a timestamp in the future gives a negative age
					// and counts as STALE; maxAge 0 or less skips the check.
					if (maxAge <= 0 || (loadAge >= 0 && loadAge <= maxAge))
					{
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sets currentPlaylist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(p);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report a missing file as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Made here because the service Context can be used only once onCreate runs.
		broadcastManager = android.support.v4.content.c.a(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
	 * work that onHandleIntent is still doing; the CANCEL intent still goes to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// With no start id this asks to stop even if intents are still queued; onDestroy
				// then cancels pending or running work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader field holds the saving loader, so it is not marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * The field is set before persisting, so a broadcast built right after carries the new status,
	 * and getStatus sees it once commit returns.
	 */
	private void setStatus(PlaylistStatus stat)
	{
        status = stat;
		persistStatus("STATUS", stat);
	}

	/**
	 * Its max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without that
	 * extra defaults to one day, 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.action.LOAD",
								   null, context, Audioplayer_1601282455_77b60abf55_PlaylistManager.class);
		intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Intents are handled one at a time on a single worker thread, so LOAD, EXPAND and SAVE in one
	 * instance never overlap.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;

		if (intent == null)
			return;

		final String action = intent.getAction();

		if ("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.action.EXPAND".equals(action))
		{
			// Set first so isExpanding reports true for the whole request.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = currentPlaylist;
			if (p == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept because p is replaced by the expanded playlist; errors report this id.
			String playlistId = p.id;
			// Four parallel string-array resources; they are passed to addTracks in the order
			// files, titles, descriptions, track types.
			final int titlesId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int filesId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
			// Needs the flag and a filename other than the empty string; a null filename still
			// passes here, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			// Checked only after the extras are read; a CANCEL arriving later is caught through
			// expander.isCancelled below.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				p = null;
				return;
			}
			else if (p != null)
			{
				Resources r = getResources();
				if (r != null)
				{

					String[] titles = null;
					String[] files = null;
					String[] descriptions = null;
					String[] tracktypes = null;

					expander = new Playlist.PlaylistExpander(p.id, p.name);
					if (expander != null)
					{
						titles = r.getStringArray(titlesId);
						files = r.getStringArray(filesId);
						descriptions = r.getStringArray(descriptionsId);
						tracktypes = r.getStringArray(trackTypesId);
						// Sort, repeat and shuffle modes and the start index carry over, so the
						// expanded playlist keeps the settings of the one it replaces.
						expander.sortMode = p.sortMode;
						expander.repeatMode = p.repeatMode;
						expander.shuffleMode = p.shuffleMode;
						expander.startIndex = p.startIndex;
						p = expander.addTracks(files, titles, descriptions, tracktypes).build();
					}
					else
						p = null;
				}
				else
					p = null;
			}
			else
				p = null;

			// Cancellation is checked before success, so an expansion cancelled midway is reported
			// as CANCELLED_EXPANDING even when build returned a playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (p != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of it before currentPlaylist changes and before the
				// broadcast.
				AudioService.onPlaylistExpanded(p);
				if (p != null)
				{
					Intent notify = new Intent();
					notify.setAction("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					notify.addCategory("android.intent.category.DEFAULT");
					// currentPlaylist is assigned inside the extra, so it changes only on a
					// successful expansion.
					notify.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", (currentPlaylist = p).id);
					broadcastManager.a(notify);
				}
				if (saveAfterExpanding)
					savePlaylist(p, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A missing or empty filename fails at once, before any loader is created.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// CANCEL sets cancelled and marks the loader, so either signal turns the result
				// into CANCELLED_LOADING, even if a playlist was built.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent notify = new Intent();
						notify.setAction("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.broadcast.PLAYLIST_LOADED");
						notify.addCategory("android.intent.category.DEFAULT");
						// Replaced only on a load that succeeded and was not cancelled.
						currentPlaylist = playlist;
						notify.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
						notify.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.a(notify);
					}
				}
				else
				{
					Intent notify = new Intent();
					notify.setAction("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notify.addCategory("android.intent.category.DEFAULT");
					// Carries why loading gave nothing: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader was cancelled.
					notify.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", status.name());
					notify.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.a(notify);
				}
			}
		}
		else if ("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it is
			// null or the filename is missing or empty.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Puts the current status name in the ERROR broadcast, so callers call setStatus first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent notify = new Intent();
		notify.setAction("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.broadcast.ERROR");
		notify.addCategory("android.intent.category.DEFAULT");
		notify.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			notify.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			notify.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.a(notify);
	}

	/**
	 * Writes to the same preferences file getStatus reads; commit finishes the write before this
	 * returns.
	 */
	private void persistStatus(String key, PlaylistStatus stat)
	{
		SharedPreferences prefs = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the saving loader in the loader field, where onDestroy and CANCEL can see it; ends in
	 * SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		Playlist.PlaylistLoader l = loader = new Playlist.PlaylistLoader(playlist);
		if (l == null)
			return;
		try
		{
			l.save(this, playlistFilename);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(playlistFilename);
	}

	private void broadcastPlaylistSaved(String playlistFilename)
	{
		Intent notify = new Intent();
		notify.setAction("com.weldania.lguintanchachaofln.Audioplayer_1601282455_77b60abf55.PlaylistManager.broadcast.PLAYLIST_SAVED");
		notify.addCategory("android.intent.category.DEFAULT");
		notify.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.a(notify);
	}

}
