/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * writing each stage to shared preferences as a status and reporting outcomes through local
 * broadcasts. A load reads a saved playlist with a PlaylistLoader, rejects one older than a
 * maximum age, and stores the result in the static currentPlaylist. An expand builds a new
 * playlist from currentPlaylist plus four string-array resources, publishes it and can then save
 * it, while a save writes currentPlaylist to a file. Cancel requests are caught in onStartCommand
 * on the main thread, so they can flag the loader or expander while onHandleIntent is still
 * running. Other components read progress through readStatus and the is* helpers.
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

public class Audioplayer_1597233719_9f8f90e516_PlaylistManager extends IntentService {
  private final static String ACTION_PREFIX = "com.weldania.lguintanchachaofln.Audioplayer_1597233719_9f8f90e516.PlaylistManager.";
  private final static String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";
  private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
  /**
   * Static so the playlist outlives this service instance, which stops once its queue is empty;
   * getCurrentPlaylist and setCurrentPlaylist share it.
   */
  private static Playlist currentPlaylist;    // the playlist loaded or expanded last
  /**
   * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
   * read and cancel them from the main thread.
   */
  private volatile  Playlist.PlaylistLoader loader;
  private volatile  Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Mirrors the value updateStatus last stored in preferences; broadcasts send status.name() so
   * receivers learn why a step ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  public Audioplayer_1597233719_9f8f90e516_PlaylistManager() {
    super("Audioplayer_1597233719_9f8f90e516_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // savePlaylist also places its own loader in this field, so without the SAVING check a
    // shutdown could cancel a save.
    if (status != PlaylistStatus.SAVING) {   // don't cancel a save in mid-progress
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status is.
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which turns the age
        // check off.
        long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename))) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        } else {
          Playlist playlist = loadPlaylist(filename,maxAgeMilliseconds);
          // Checked after the load returns because onStartCommand can set these flags from the
          // main thread while the load runs; cancellation takes priority over a null or loaded
          // result.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null && (expander.isCancelled())))) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          } else if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS,status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
            broadcaster.a(broadcastIntent);
          } else {  // (playlist != null && !cancelled)
            currentPlaylist = playlist; // update class field to the newly loaded playlist
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_FILENAME,filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
              broadcaster.a(broadcastIntent);
            }
          }   // playlist != null && !cancelled
        }   // (filename not empty) ... else
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Works on this snapshot, so a setCurrentPlaylist call during the expand does not change
        // the playlist being expanded.
        Playlist playlist = currentPlaylist;    // take a local copy
        if (playlist == null) {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        } else {
          String playlistID = playlist.id;
          int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID,0); // 0 means not provided
          int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
          int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
          int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Needs both the flag and a filename that is not empty; a null filename passes this
          // test, but savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)));
          // Stops before any resources are read when a cancel has already arrived.
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlist.id);
            return;
          } else if (playlist != null) {
            Resources r = getResources();
            if (r != null) {
              // The new expander takes the id, title and metadata from the current playlist; its
              // tracks come from four parallel string arrays.
              expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
              if (expander != null) {
                String[] files = r.getStringArray(filesResourceID);
                String[] titles = r.getStringArray(titlesResourceID);
                String[] descriptions = r.getStringArray(descriptionsResourceID);
                String[] trackTypes = r.getStringArray(trackTypesResourceID);
                expander.description = playlist.description;
                expander.permalink = playlist.permalink;
                expander.author = playlist.author;
                expander.artworkUrl =  playlist.artworkUrl;
                expandedPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
              }   // expander != null
            }     // (r != null)

          }     // (playlist != null) ... else
          // An expander cancelled from onStartCommand or onDestroy counts as cancelled even if
          // build() returned a playlist.
          if ((expander != null && (expander.isCancelled()))) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,playlistID);
          } else if (expandedPlaylist == null) {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,playlistID);
          } else {  // (expandedPlaylist != null && !cancelled)
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the static field and the broadcast are updated.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            // update class field to reflect the newly expanded playlist
            currentPlaylist = expandedPlaylist;
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
              broadcaster.a(broadcastIntent);
            }
          // Saving happens only after a successful expansion; savePlaylist then moves the status
          // through SAVING to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist,filename);
          }   // saveAfterExpanding
          }   // (expandedPlaylist != null ... cancelled)
        }     // (playlist == null) ... else
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist or an empty
        // or null filename.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // (see onStartCommand)
      } // if ACTION_CANCEL
    }   // (intent != null)
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel takes effect at once
    // and does not wait behind the running request. The cancelled flag is never reset in this
    // class, so it also applies to every later request this instance handles.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // After the stop, onDestroy checks the loader and expander again.
      stopSelf();
    }
    // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  /**
   * Builds an explicit load request that accepts a saved playlist of any age.
   */
  static Intent createLoadIntent(Context context,String filename) {
    Intent intent = new Intent(ACTION_LOAD,null,context, Audioplayer_1597233719_9f8f90e516_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME,filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);  // 0: accept a saved playlist of any age
    return intent;
  }
  /**
   * Returns a playlist only when the load succeeds and its age is within maxAgeMillis, setting
   * FRESH; every other path sets an error status and returns null. Example: with maxAgeMillis
   * 86400000 and a timestamp saved 25 hours earlier, age is 90000000, which is over the limit, so
   * the result is STALE.
   */
  private Playlist loadPlaylist(String filename,long maxAgeMillis) {
    PlaylistStatus errorStatus;
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from the moment the request began.
        long loadedAt = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          errorStatus = PlaylistStatus.ERROR_LOADING;
          updateStatus(errorStatus);
        } else {
          long age = loadedAt - loader.timestamp;
          // A negative age means the saved timestamp is later than now, and it is also treated as
          // stale; maxAgeMillis of 0 or less skips the whole check.
          if ((maxAgeMillis > 0) && (((age < 0) || (age > maxAgeMillis)))) {
            errorStatus = PlaylistStatus.STALE;
            updateStatus(errorStatus);
          } else {
            playlist = loader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnfx) {
        errorStatus = PlaylistStatus.NOT_FOUND;
        updateStatus(errorStatus);
      } catch (IOException iox) {
        iox.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
        updateStatus(errorStatus);
      }
    }
    return playlist;
  }
  /**
   * Reads the same preferences file and key that writeStatus uses, returning UNKNOWN when nothing
   * has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597233719_9f8f90e516.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  /**
   * Reuses the loader field with a loader wrapping the playlist, then broadcasts either
   * PLAYLIST_SAVED or an error carrying the filename.
   */
  private void savePlaylist(Playlist playlist,String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
    } else {
      updateStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
      } else {
        try {
          loader.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException iox) {
          iox.printStackTrace();
          updateStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename,null);
        }
      }
    }
  }

  /**
   * Every status change goes to both the field and preferences, so the static helpers see it
   * without access to this instance.
   */
  private void updateStatus(PlaylistStatus providedStatus) {
    status = providedStatus;
    writeStatus("STATUS",status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent saveSucceededIntent = new Intent();
    saveSucceededIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    saveSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
    saveSucceededIntent.putExtra(EXTRA_FILENAME,filename);
    broadcaster.a(saveSucceededIntent);
  }

  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597233719_9f8f90e516.PlaylistManager",Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is on disk before the worker
        // continues.
        editor.commit();
      }
    }
  }

  /**
   * The reason travels as status.name(); the filename and playlist id are added only when they are
   * not null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent messageIntent = new Intent();
    messageIntent.setAction(BROADCAST_ERROR);
    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    messageIntent.putExtra(EXTRA_STATUS,status.name());
    if (filename != null) {
      messageIntent.putExtra(EXTRA_FILENAME,filename);
    }
    if (playlistID != null) {
      messageIntent.putExtra(EXTRA_PLAYLIST_ID,playlistID);
    }
    broadcaster.a(messageIntent);
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * These helpers read only the stored status, so their answer is as current as the last
   * updateStatus call.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
  }
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
  }
}
