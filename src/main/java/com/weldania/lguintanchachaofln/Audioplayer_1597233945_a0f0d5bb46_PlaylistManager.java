/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the loaded playlist with tracks taken from string-array resources, and
 * saving it. The result of each job is held in the static loadedPlaylist and announced through
 * broadcasts on broadcastManager. Every status change goes through setStatus, which also writes it
 * to private SharedPreferences, so other components can call readStatus, isLoading, isExpanding or
 * isSaving with only a ContextWrapper. CANCEL is handled in onStartCommand on the calling thread.
 * It sets volatile flags that the worker checks after a load or an expansion finishes.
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

public class Audioplayer_1597233945_a0f0d5bb46_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances and static callers. LOAD and a successful EXPAND replace it, and
   * EXPAND and SAVE read it, so EXPAND and SAVE need an earlier LOAD or a setLoadedPlaylist call.
   */
  private static Playlist loadedPlaylist;
  
  private android.support.v4.content.c broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1597233945_a0f0d5bb46_PlaylistManager()
  {
    super("Audioplayer_1597233945_a0f0d5bb46_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // The max age is 0, so loadPlaylist skips the staleness check for intents built here. The
    // one-day default in onHandleIntent applies only when the extra is absent.
    Intent intent = new Intent("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.action.LOAD", null, context, Audioplayer_1597233945_a0f0d5bb46_PlaylistManager.class);
    intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is missing, unreadable or too old, or when open reports
   * cancellation or failure. A failure sets ERROR_LOADING; on cancellation the status is left as
   * it was, which is LOADING when called from onHandleIntent.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistFile = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistFile != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before open, so a file's age is measured from the start of the load.
        long now = System.currentTimeMillis();
        this.playlistFile.open(this, filename);
        if (this.playlistFile.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A failed or cancelled open skips read and returns null. For example, with maxAgeMillis
        // 86400000 and a timestamp two days old, age is 172800000, which exceeds the limit, so the
        // result is STALE with no playlist.
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          long age = now - this.playlistFile.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistFile.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // This point is reached only through one of the two catch blocks. The returns inside the try
      // skip it.
      setStatus(failure);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING, as
    // does a write that throws IOException. Each of these cases also sends the error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistLoader(playlist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        this.playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // The value is kept both in the field and in preferences. The field feeds the broadcasts and
    // onDestroy, and the preference feeds the static readers.
    putStatusPref("STATUS", newStatus);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.a(intent);
  }
  
  private void putStatusPref(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the worker goes on to
        // its next step.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status is read from the field, so callers must call setStatus before this method to
    // report the right reason.
    intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.a(intent);
  }
  
  public static String getPrefix()
  {
    // This is the common prefix of the action and broadcast strings and of the preferences file
    // name used in this class.
    return "com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.";
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The manager is created here, before any intent reaches onHandleIntent, because every
    // broadcast call uses it.
    this.broadcastManager = android.support.v4.content.c.a(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone, so a write in progress is not marked CANCELLED. A
    // running or pending expander is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.playlistFile != null) && ((this.playlistFile.isRunning()) || (this.playlistFile.isPending()))) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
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
    if ("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored first, so isLoading reports true while the file is read.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
      // If the extra is absent, the max age defaults to 86400000 ms, which is one day.
      long maxAge = intent.getLongExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation is checked before the null result, because a cancelled load also returns null
      // and must be reported as CANCELLED_LOADING rather than as not loaded.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
      else if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status carried here is the one loadPlaylist left, such as NOT_FOUND, STALE or
        // ERROR_LOADING, so receivers can tell why nothing was loaded.
        notLoadedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.a(notLoadedIntent);
      }
      else
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          loadedPlaylist = playlist;
          loadedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.a(loadedIntent);
        }
      }
      return;
    }
    if ("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist current = loadedPlaylist;
      if (current == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = current.id;
      boolean saveAfterExpanding = false;
      int filesResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
      // "".equals(null) is false, so a missing filename with the save flag still leads to
      // savePlaylist, which then reports ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return;
      }
      else if (current != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(current.id, current.title);
          if (this.expander != null)
          {
            // Each of the four ids must name a string-array resource. The default of 0 does not,
            // and getStringArray throws Resources.NotFoundException for it.
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expanded playlist keeps the id, title, author, cover art, description and
            // category of the current playlist. Only its tracks come from the four arrays.
            this.expander.author = current.author;
            this.expander.coverArt = current.coverArt;
            this.expander.description = current.description;
            this.expander.category = current.category;
            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService is told about the new playlist before loadedPlaylist is replaced and the
      // expanded broadcast goes out.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      if (expandedPlaylist != null)
      {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        loadedPlaylist = expandedPlaylist;
        expandedIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        this.broadcastManager.a(expandedIntent);
      }
      // Saving runs only after EXPANDED has been stored and announced, and then moves the status
      // on to SAVED or ERROR_SAVING.
      if (saveAfterExpanding) {
        savePlaylist(expandedPlaylist, filename);
      }
      return;
    }
    if ("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVING is set before savePlaylist, which sets it again, so that onDestroy sees SAVING
      // during the save.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is done in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the calling thread while onHandleIntent may be busy, so cancellation
    // must happen here to reach a job that is already running. The CANCEL intent is still queued
    // by super, where it does nothing.
    if ((intent != null) && ("com.weldania.lguintanchachaofln.Audioplayer_1597233945_a0f0d5bb46.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
