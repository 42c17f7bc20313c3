/*
 * Runs playlist work on a background worker: LOAD reads a playlist file through a PlaylistLoader,
 * EXPAND rebuilds the current playlist with tracks taken from four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records its progress in the status field
 * and also saves it in shared preferences under the key STATUS, so the static is...Expanding
 * helpers can query it from any ContextWrapper. Results go out as local broadcasts that carry the
 * file name, the playlist id or the status name. A CANCEL intent is seen in onStartCommand, which
 * sets the cancelled flag and marks the live loader or expander as cancelled; onHandleIntent
 * checks these after each step.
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

public class Audioplayer_1597234844_46f97b725d_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared by every instance and by static callers. It is replaced only by a
   * successful load or expansion, and it is the input for both EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
   * so it is volatile. Nothing resets it, so once set it holds for the rest of this instance's
   * life.
   */
  private volatile boolean cancelled;
  /**
   * The latest expander and loader are kept in fields so that onStartCommand and onDestroy can
   * cancel work that another thread is doing.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * The last status set by this instance; error and not-loaded broadcasts carry it by its enum
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1597234844_46f97b725d_PlaylistManager()
  {
    // The simple class name becomes the name of the IntentService worker thread.
    super(Audioplayer_1597234844_46f97b725d_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * Adds the file name and playlist id extras only when they are non-null, so receivers must treat
   * both as optional; the STATUS extra is always present.
   */
  private void sendError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
  
  private void sendPlaylistSaved(String fileName)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(savedIntent);
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException from write all end in
   * ERROR_SAVING and an ERROR broadcast that carries the file name. Success sets SAVED and
   * broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader is stored in the field so onDestroy can see it; onDestroy leaves it alone while
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(fileName);
        // Returning here means the error path below runs only on failure.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(fileName, null);
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so a readStatus call made right
    // after sees the new value.
    SharedPreferences preferences = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * MAX_AGE_MILLISECS of 0 turns off the age check in loadPlaylist. An intent without this extra
   * gets a one-day limit of 86400000 ms from onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.action.LOAD", null, context, Audioplayer_1597234844_46f97b725d_PlaylistManager.class);
    loadIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", fileName);
    loadIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * The prefix matches the start of the action and broadcast names used here, but not the extra
   * keys, which lack the Audioplayer segment.
   */
  public static String getPrefix()
  {
    return "com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.";
  }
  
  /**
   * These helpers read the persisted status, not the field, so they work without a running service
   * and report whatever status was last committed.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns null for a stale file, a cancelled or failed loader, a missing file (NOT_FOUND) or an
   * IOException (ERROR_LOADING), and leaves the reason in status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // now is taken before open, so the time spent opening does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        loader.open(this, fileName);
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // Example: with maxAgeMillis 86400000, a timestamp 90000000 ms before now is STALE and
          // the file is not read. A timestamp later than now gives a negative age and is STALE
          // too.
          long age = now - loader.timestamp;
          // A maxAgeMillis of 0 or less disables the age check.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService gets the playlist before onHandleIntent stores it in currentPlaylist and
          // broadcasts PLAYLIST_LOADED.
          AudioService.notifyPlaylistLoaded(playlist);
        }
        // A loader that failed without throwing gives ERROR_LOADING. A cancelled loader returns
        // null with status still LOADING, and onHandleIntent then turns it into CANCELLED_LOADING.
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch comes before IOException, its superclass, so a missing file maps to NOT_FOUND
        // rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
   * stored string names no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager", 0);
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Every status change in this class goes through here, so the field and the persisted copy read
   * by the static helpers stay in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus("STATUS", status);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, and IntentService calls onCreate before it
    // handles any intent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is not marked cancelled; a loader that is started or
    // running in any other state is set to CANCELLED.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isStarted()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isStarted()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is set before the file name is checked, so a bad name still passes through LOADING
      // on its way to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after the load because CANCEL arrives on another thread. Any of the three flags
      // makes the result CANCELLED_LOADING, even if a playlist was read.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist changes only on success, so a failed load keeps the previous playlist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // Reached for STALE, NOT_FOUND, ERROR_LOADING or a null read; the STATUS extra tells
      // receivers which one.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }
      String playlistId = originalPlaylist.id;
      // Each resource id is 0 when its extra is absent. Resources.getStringArray throws
      // NotFoundException for an id with no array, so callers must supply all four ids.
      int filesResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // Saving needs both the flag and a file name other than the empty string. A null name passes
      // this test, and savePlaylist then rejects it with ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      // A CANCEL that arrived before this point stops the expansion and leaves currentPlaylist
      // untouched.
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, originalPlaylist.id);
        expandedPlaylist = null;
        return;
      }
      else if (originalPlaylist != null)
      {
        Resources resources = getResources();
        expandedPlaylist = null;
        if (resources != null)
        {
          // The expander takes id, title, author, artwork URL, description and genre from the
          // original playlist; its tracks come from the four resource arrays.
          expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
          if (expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.author = originalPlaylist.author;
            expander.artworkUrl = originalPlaylist.artworkUrl;
            expander.description = originalPlaylist.description;
            expander.genre = originalPlaylist.genre;
            expandedPlaylist = expander.withTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // Checks for a cancellation that happened during withTracks or build before the result is
      // used.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // The listener receives the expanded playlist, ahead of the currentPlaylist swap.
        AudioService.notifyPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced just before the broadcast, so a receiver that calls
          // getCurrentPlaylist sees the expanded playlist.
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // Runs in the same call, so status goes from EXPANDED to SAVING, then to SAVED or
          // ERROR_SAVING.
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, playlistId);
      }
      return;
    }
    if ("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Writes whatever currentPlaylist holds; if nothing has been loaded or expanded,
      // savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancellation is handled in onStartCommand.
    "com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
    // intent is still being handled. The intent still goes to super and later reaches
    // onHandleIntent.
    if ((intent != null) && ("com.weldania.lguintanchachaofln.Audioplayer_1597234844_46f97b725d.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service leads to onDestroy, which runs its own cancellation checks.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
