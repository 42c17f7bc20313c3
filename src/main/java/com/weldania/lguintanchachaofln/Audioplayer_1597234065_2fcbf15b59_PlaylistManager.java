/*
 * Runs playlist load, expand and save requests as queued intents on the IntentService worker
 * thread and reports each outcome through local broadcasts. Loading reads a file, can reject it by
 * age, and stores it as the process-wide current playlist. Expanding rebuilds that current
 * playlist with tracks from four string-array resources and can then save it; saving writes the
 * current playlist to a named file. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so static helpers can query progress from any context. A cancel intent is
 * caught in onStartCommand, before it is queued, so it can flag and stop the running loader or
 * expander.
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

public class Audioplayer_1597234065_2fcbf15b59_PlaylistManager extends IntentService
{
  /**
   * Actions and broadcasts share this prefix, while the extra keys use a different, shorter one,
   * so receivers must use the constants rather than build keys from the prefix.
   */
  private static final String PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597234065_2fcbf15b59.PlaylistManager.";
  public static final String ACTION_LOAD = PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  public static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  private static final String PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597234065_2fcbf15b59.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  /**
   * Static, so it outlives each service instance: a load or expand sets it, and a later expand or
   * save intent, possibly in a new instance, reads it back.
   */
  private static Playlist currentPlaylist = null;
  /**
   * In-memory mirror of the persisted status; error and not-loaded broadcasts send its name, so
   * setStatus must run before they are sent.
   */
  private volatile PlaylistStatus status;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * once set it stays set for this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Volatile so that onStartCommand and onDestroy, on the main thread, see the job the worker
   * thread is currently running and can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Assigned in onCreate; every broadcast helper dereferences it, so none may run before onCreate.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The name passed to IntentService names its worker thread; the UNKNOWN status is held only in
   * memory until the first setStatus persists a value.
   */
  public Audioplayer_1597234065_2fcbf15b59_PlaylistManager()
  {
    super(Audioplayer_1597234065_2fcbf15b59_PlaylistManager.class.getSimpleName());
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, which only tests ages when
   * the limit is positive; an intent without this extra gets one day instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597234065_2fcbf15b59_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
   * loader leaves the status unchanged; a failed one sets ERROR_LOADING. Example: max age
   * 86400000 with a file stamped 90000000 ms ago gives STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        // The clock is read before the file is opened, so the age is measured from the start of
        // the load rather than from after the open.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // The playlist is read only after the age check passes, so a stale file is opened but
          // never parsed.
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the new playlist before onHandleIntent publishes it as
          // current and sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted copy, not the field, so callers outside this instance see the latest
   * stored state; before any status is stored it returns UNKNOWN, and a stored name that matches
   * no constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((preferences != null) && (preferences.contains(KEY_STATUS)))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getPrefix()
  {
    return PREFIX;
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Wraps the playlist in a new loader that replaces this.loader; because the status is SAVING
   * during the write, onDestroy leaves that loader alone. A null playlist, a null or empty name,
   * or an IOException each end in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Keeps the field and shared preferences in step; the static query helpers rely only on the
   * stored copy.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus(KEY_STATUS, newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status sent is whatever the field holds, so callers set the failure status first; null
   * arguments are simply omitted from the intent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so the new status is stored before the caller goes on to
   * broadcast.
   */
  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both helpers read the persisted status, so they answer correctly from components that hold no
   * reference to the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is not interrupted on destroy; only a pending or running load is marked
    // cancelled, and any pending or running expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is stored before the file name is validated, so isLoadingOrExpanding turns true
      // even for a request that fails straight away.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((null != fileName) && (!"".equals(fileName)))
      {
        Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked after loading and wins over a loaded result; because the flag
        // never resets, every later load in this instance also ends as CANCELLED_LOADING.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The status at this point names the reason, such as STALE, NOT_FOUND or ERROR_LOADING, as
        // set by loadPlaylist.
        if (loaded == null)
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        if (loaded == null)
          return;
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // The playlist is stored before the broadcast is sent, so a receiver that calls
        // getPlaylist sees the new one whose id it was sent.
        setPlaylist(loaded);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      // Reached only for a null or empty file name, before any file access.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist current = getPlaylist();
      if (current != null)
      {
        String playlistId = current.id;
        // The four resource ids default to 0, which is not a valid resource, so getStringArray
        // throws unless each extra is supplied.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // Saving needs the flag and a non-empty name; savePlaylist itself rejects a null name with
        // ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
          saveAfterExpanding = true;
        Playlist expanded;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else if (current != null)
        {
          Resources resources = getResources();
          if (resources == null)
          {
            expanded = null;
          }
          else
          {
            // The new playlist keeps the current id and name, and the next lines copy description,
            // artwork, author and category before the tracks from the four parallel arrays are
            // added.
            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
            if (this.expander == null)
            {
              expanded = null;
            }
            else
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.description = current.description;
              this.expander.artwork = current.artwork;
              this.expander.author = current.author;
              this.expander.category = current.category;
              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        else
        {
          expanded = null;
        }
        // A cancel that arrives during building discards the result even if build returned a
        // playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, before it replaces the current one.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            setPlaylist(expanded);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving follows the expanded broadcast, so the stored status moves EXPANDED, SAVING,
          // then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // Expansion needs a playlist set by an earlier load or expand; otherwise nothing identifies
      // the playlist in the error broadcast.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves the static current playlist, which may come from any earlier load or expand in this
      // process.
      savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // Cancelling is handled in onStartCommand
    if (ACTION_CANCEL.equals(action));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService handles queued intents one at a time, so a cancel placed in the queue would
    // wait behind the job it is meant to stop; handling it here acts at once, then super still
    // queues it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
