/*
 * Runs playlist work on the service's worker queue: LOAD reads a playlist file, EXPAND builds a
 * larger playlist from four string-array resources plus the current playlist's id, title and
 * defaults, and SAVE writes the current playlist to a file. Each step sets a status that is kept
 * both in a volatile field and in shared preferences under STATUS, so the static helpers can query
 * it from any context. Results go out as broadcasts carrying the filename, the playlist id or the
 * status name. A loaded or expanded playlist is kept in a static field that EXPAND and SAVE read,
 * and a CANCEL intent is acted on in onStartCommand so it can reach work already running.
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

public class Audioplayer_1597227176_4638b7cc38_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by the static accessors; LOAD and EXPAND replace it just before
   * their success broadcast, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.c broadcastManager;
  /**
   * Volatile because the worker thread assigns loader and expander while onStartCommand and
   * onDestroy read and cancel them from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status; setStatus also persists it, and broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast report it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and checked by LOAD and EXPAND; nothing in this class sets it back to
   * false.
   */
  private volatile boolean cancelled;

  public Audioplayer_1597227176_4638b7cc38_PlaylistManager()
  {
    super("Audioplayer_1597227176_4638b7cc38_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent for this service; a MAX_AGE of 0 makes loadPlaylist skip the
   * age test, which runs only for a max age above zero, so an old file still loads.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1597227176_4638b7cc38_PlaylistManager.class);
    localIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is missing, unreadable or stale, or when opening it was cancelled
   * or failed. A cancel leaves the status as the caller set it; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return localPlaylist;
    try
    {
      long l1 = System.currentTimeMillis();
      this.loader.open(this, paramString);
      if (this.loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        // Age in milliseconds: with now 1,000,000 and a timestamp of 400,000 the age is 600,000,
        // within a max age of 86,400,000; a timestamp of 1,200,000 gives -200,000 and ends in
        // STALE.
        long l2 = l1 - this.loader.timestamp;
        // a positive max age rejects files saved too long ago or in the future
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          // The status turns FRESH and AudioService gets the playlist here, before onHandleIntent
          // stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
          localPlaylist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;
    }
    return localPlaylist;
  }

  /**
   * Reads what storeStatus wrote to the same preference file and key, so callers need no service
   * instance; UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
   * stored text is no PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  /**
   * The prefix is the preference file name plus a dot, and every action and broadcast action
   * string in this class starts with it.
   */
  public static String getPrefix()
  {
    return "com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename ends at once in ERROR_SAVING with an error
   * broadcast; otherwise the playlist is wrapped in a new loader and written, ending in SAVED with
   * PLAYLIST_SAVED, or in ERROR_SAVING when write throws IOException.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Because loader is replaced while the status is SAVING, onDestroy leaves this write
    // uncancelled.
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.write(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  /**
   * Statuses go through here rather than being assigned directly, so the persisted copy read by
   * readStatus and the is-helpers stays in step with the field.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    storeStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.a(localIntent);
  }

  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the new value is stored before setStatus returns.
        localEditor.commit();
      }
    }
  }

  /**
   * STATUS always carries the current status name, which is how a receiver tells the failure kinds
   * apart; FILENAME and PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.a(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so the answer reflects the last stored value even when no service
   * instance is running.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as busy in both this check and isSavingOrExpanding.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses broadcastManager, and onCreate runs before any intent reaches
    // onHandleIntent, so it is set in time.
    this.broadcastManager = android.support.v4.content.c.a(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left to finish; a pending or running load is marked CANCELLED, and a
    // pending or running expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // Intents run here one at a time on the worker thread, so a LOAD, EXPAND or SAVE waits for the
    // one queued before it.
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      long l;
      Intent localIntent1;
      if ("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.action.LOAD".equals(str1))
      {
        // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String str3 = paramIntent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
        // Without the extra the max age is 86,400,000 ms, one day; createLoadIntent passes 0,
        // which turns the age test off.
        l = paramIntent.getLongExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str3 == null) || ("".equals(str3)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str3, null);
        }
        else
        {
          Playlist localPlaylist4 = loadPlaylist(str3, l);
          // A cancel seen through the service flag or either worker overrides whatever status
          // loadPlaylist left, and any playlist it returned is dropped.
          if ((cancelled) || ((this.loader != null) && (this.loader.isCancelled()) || ((this.expander != null) && (this.expander.isCancelled()))))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str3, null);
          }
          else if (localPlaylist4 != null)
          {
            if (localPlaylist4 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is set before the broadcast goes out, so a receiver calling
              // getCurrentPlaylist gets the new playlist.
              currentPlaylist = localPlaylist4;
              localIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", str3);
              localIntent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
              this.broadcastManager.a(localIntent);
            }
          }
          else
          {
            // STATUS carries whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or
            // LOADING when the open was cancelled.
            localIntent1 = new Intent();
            localIntent1.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            localIntent1.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", str3);
            this.broadcastManager.a(localIntent1);
          }
        }
      }
      else if ("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.action.EXPAND".equals(str1))
      {
        // EXPANDING is stored before any check so isExpanding holds for the whole build.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        // Expansion needs a current playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
        // without one the error broadcast carries no filename or id.
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String str2 = localPlaylist1.id;
          // Each id is 0 when its extra is absent; getStringArray throws
          // Resources.NotFoundException for an id that names no resource.
          int i = paramIntent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
          int m = 0;
          // m becomes 1 only when SAVE_AFTER_EXPANDING is true and FILENAME is not the empty
          // string; a missing FILENAME passes this test, and savePlaylist then ends in
          // ERROR_SAVING.
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            m = 1;
          Playlist localPlaylist2 = null;
          // A CANCEL that arrived before this intent started ends it here, with no expansion and
          // the playlist id in the error.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The expander starts from the current playlist's id and title and copies its four
              // defaults, and build returns a new playlist holding the tracks added from the four
              // arrays.
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localPlaylistExpander2 = this.expander;
                localPlaylistExpander2.defaultArtist = localPlaylist1.defaultArtist;
                localPlaylistExpander2.defaultImage = localPlaylist1.defaultImage;
                localPlaylistExpander2.defaultAlbum = localPlaylist1.defaultAlbum;
                localPlaylistExpander2.defaultGenre = localPlaylist1.defaultGenre;
                localPlaylist2 = localPlaylistExpander2.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          if (cancelled)
          {
            // the cancellation was already reported when this intent was picked up
          }
          else if ((this.expander != null) && (this.expander.isCancelled()))
          {
            // Reached when CANCEL or onDestroy cancelled the expander while it was building.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
          }
          else if (localPlaylist2 == null)
          {
            // A null result that no cancel explains ends in ERROR_EXPANDING.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
          else
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist. currentPlaylist becomes the expanded copy
            // just below.
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              localIntent1 = new Intent();
              localIntent1.setAction("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              localIntent1.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcastManager.a(localIntent1);
            }
            // Saving comes after the PLAYLIST_EXPANDED broadcast, so the status goes EXPANDED,
            // then SAVING, then SAVED or ERROR_SAVING.
            if (m != 0)
              savePlaylist(localPlaylist2, str4);
          }
        }
      }
      else if ("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.action.SAVE".equals(str1))
      {
        // With no current playlist, or a null or empty FILENAME, savePlaylist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String str5 = paramIntent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, str5);
      }
      else if ("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.action.CANCEL".equals(str1))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it joins the worker queue, so a CANCEL
   * reaches running work: it sets the flag, cancels the loader and expander and stops the service.
   * The intent still goes to super, which queues it for onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.weldania.lguintanchachaofln.Audioplayer_1597227176_4638b7cc38.PlaylistManager.action.CANCEL".equals(str))
      {
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
