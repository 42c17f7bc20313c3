/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept both in a volatile field and in private SharedPreferences, so
 * static helpers such as isLoading can query it through any ContextWrapper. onHandleIntent
 * dispatches on the intent action. Load reads a file through a PlaylistLoader and checks its age,
 * expand builds a new playlist from the current one plus four string-array resources, and save
 * writes a playlist through a PlaylistLoader. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name. The static currentPlaylist links the steps: a successful
 * load or expand sets it, and expand and save read it.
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

public class AudioplayerPlaylistManager extends IntentService {

   /**
    * Status of the current playlist
    */
   private volatile PlaylistStatus status;
   
   /**
    * Reads or writes the playlist file currently being loaded or saved.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   
   /**
    * Object used to expand the playlist
    */
   private volatile Playlist.PlaylistExpander playlistExpander;
   
   /**
    * Object for sending local broadcasts
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Set only by a cancel intent in onStartCommand, which runs on the main thread while
    * onHandleIntent runs on the worker thread; volatile so the worker sees the change when it
    * checks after loading and before expanding.
    */
   private volatile boolean cancelled;
   
   /**
    * The current playlist, kept between intents
    */
   private static Playlist currentPlaylist;
   
   
   /**
    * Prefix shared by every ACTION_ and BROADCAST_ constant and by the preferences file name;
    * getActionPrefix returns this prefix plus the common ".PlaylistManager." part.
    */
   private static final String packageName =
 		  "com.weldania.lguintanchachaofln.Audioplayer_1601279956_145f8c6f87";

   public static final String ACTION_LOAD =
    		  packageName + ".PlaylistManager.action.LOAD";

   public static final String ACTION_SAVE =
    		  packageName + ".PlaylistManager.action.SAVE";

   public static final String ACTION_EXPAND =
    		  packageName + ".PlaylistManager.action.EXPAND";

   public static final String ACTION_CANCEL =
    		  packageName + ".PlaylistManager.action.CANCEL";

   public static final String BROADCAST_PLAYLIST_LOADED =
	    		  packageName + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		  packageName + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   public static final String BROADCAST_PLAYLIST_EXPANDED =
    		  packageName + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   public static final String BROADCAST_PLAYLIST_SAVED =
    		  packageName + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

   public static final String BROADCAST_ERROR =
    		  packageName + ".PlaylistManager.broadcast.ERROR";

   /**
    * Extra keys are literal strings and do not start with packageName, so getActionPrefix does not
    * match them.
    */
   public static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
   
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
   
   public static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
   
   public static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";

   public static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";

   public static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
   
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   /**
    * getStatus and putStatus both open this file in MODE_PRIVATE, so status written by the service
    * is readable from other components of the same app.
    */
   private static final String SHARED_PREFS_FILENAME = 
		   packageName + ".PlaylistManager";
   
   /**
    * The stored value is a PlaylistStatus name(); getStatus turns it back with valueOf, so only
    * enum constant names may be written under this key.
    */
   public static final String SHARED_PREFS_STATUS = "STATUS";
   
   /**
    * Creates an intent to load a playlist on a separate thread.
    * Broadcasts {@link #BROADCAST_PLAYLIST_LOADED} upon completion.
    * @param context  the context for the {@link Intent}
    * @param filename name of the playlist file to load
    * @return  an {@link Intent} that may be sent to
    *          {@link android.content.Context#startService Context.startService}
    */
   static Intent createLoadIntent(Context context, String filename) {
      // The explicit component routes the intent to this service regardless of any intent filters.
      Intent intent = new Intent(ACTION_LOAD, null, context,
            AudioplayerPlaylistManager.class);
      
      intent.putExtra(EXTRA_FILENAME, filename);
      // A zero limit makes loadPlaylist accept a file of any age, because it treats maxAgeMillis
      // <= 0 as no limit; without this extra onHandleIntent would fall back to one day.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return intent;
   }

   /**
    * Loads a playlist from the specified file.
    * @param filename      name of the playlist file to load
    * @param maxAgeMillis  maximum age in milliseconds of playlist file
    *                      to consider it fresh enough
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Stays null unless the file opens, is neither cancelled nor failed, and is fresh enough;
      // the caller reads the status to learn which case applied.
      Playlist playlist = null;

      // Kept in a field rather than a local so onStartCommand and onDestroy can mark it cancelled
      // while open or readPlaylist is running.
      playlistFile = new Playlist.PlaylistLoader();

      if (playlistFile != null) {
         try {
            // Taken before open so the time spent opening does not count toward the file's age.
            long now = System.currentTimeMillis();

            playlistFile.open(this, filename);

            // A failed open sets ERROR_LOADING, and the next check then skips reading, so that
            // status is left in place.
            if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (! playlistFile.isCancelled() && ! playlistFile.isFailed()) {
               long fileAge = now - playlistFile.lastModified;

               // Example: maxAgeMillis 86,400,000 and fileAge 5,000 reads the file; fileAge
               // 90,000,000 gives STALE and a null result. A negative age (a modification time
               // later than now) is also STALE unless the limit is off.
               if ((maxAgeMillis <= 0) ||
                     (fileAge >= 0) && (fileAge <= maxAgeMillis)) {
                  playlist = playlistFile.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService receives the playlist here, before onHandleIntent sends
                  // BROADCAST_PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(playlist);

               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }

   /**
    * Returns the status of the playlist
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      // Reads the persisted value, not the service field, so it works without a service instance;
      // an absent key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored
      // text is not an enum name.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = 
            context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
      
      if (settings != null) {
         if (settings.contains(SHARED_PREFS_STATUS)) {
            String status_string = settings.getString(SHARED_PREFS_STATUS,
                  PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status_string);
         }
      }
      
      return result;
   }
   
   
   /**
    * Returns the action prefix of the {@link AudioplayerPlaylistManager} class
    * (i.e. the common prefix of the ACTION_xxx constants)
    */
   public static String getActionPrefix() {
      return packageName + ".PlaylistManager.";
   }
   
   
    public AudioplayerPlaylistManager() {
	// The string becomes the name of the IntentService worker thread.
	super("Audioplayer_1601279956_145f8c6f87_PlaylistManager");
        // Only the in-memory field is set here; the persisted status keeps its old value until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    
    /**
     * Stores the current playlist so that it can be retrieved later.
     * @param playlist - the playlist that is currently being processed
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the value is shared by every service instance and caller in the same process
        // and lasts only as long as the process.
        currentPlaylist = playlist;
    }

    
    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    
    /**
     * Returns {@code true} if the playlist is currently being
     * expanded; {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    
    /**
     * Returns {@code true} if the playlist is currently being
     * loaded or expanded; {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
       PlaylistStatus status = getStatus(context);
       // EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
       // during an expand.
       return (status == PlaylistStatus.LOADING) ||
       (status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * Returns {@code true} if the playlist is currently being
     * saved or expanded; {@code false} otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
       PlaylistStatus status = getStatus(context);
       return (status == PlaylistStatus.SAVING) ||
       (status == PlaylistStatus.EXPANDING);
    }

    
    /**
     * Saves the specified playlist under the specified filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
       
       // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
       // broadcast, without writing anything.
       if ((playlist == null) || (filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
       
       } else {
          setStatus(PlaylistStatus.SAVING);
          
          // Replacing the field lets onDestroy see the writer, but onDestroy leaves it alone while
          // the status is SAVING.
          playlistFile = new Playlist.PlaylistLoader(playlist);
          
          if (playlistFile != null) {
             try {
                playlistFile.write(this, filename);
                // SAVED is set only after write returns without an IOException, and before the
                // saved broadcast goes out.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

             } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
             }
          }
       }
    }

    @Override
    public void onCreate() {
       super.onCreate();

       // onCreate runs before any intent is delivered, so broadcastManager is set by the time
       // onHandleIntent sends anything.
       broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
       // Cancel any operations in progress
       if ((status != PlaylistStatus.SAVING) &&
             (playlistFile != null) &&
             (playlistFile.isRunning() ||
                   playlistFile.isPending())) {
          // A write in progress (status SAVING) is left to finish; only a load that is running or
          // pending is marked cancelled.
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       }
       
       if ((playlistExpander != null) &&
             (playlistExpander.isRunning() ||
                   playlistExpander.isPending())) {
          // An expand that is still running or pending is cancelled as the service stops.
          playlistExpander.cancel();
       }
       
       super.onDestroy();
    }

    
    private void setStatus(PlaylistStatus status) {
       // The field is set first because broadcastError reads it for EXTRA_STATUS; the preferences
       // copy serves the static getters.
       this.status = status;
       putStatus(SHARED_PREFS_STATUS, status);
    }
    
    
    private void putStatus(String key, PlaylistStatus status) {
       SharedPreferences settings = 
             getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);

       if (settings != null) {
          SharedPreferences.Editor editor = settings.edit();

          if (editor != null) {
             editor.putString(key, status.name());
             // commit writes synchronously, so the new status is stored before setStatus returns.
             editor.commit();
          }
       }
    }

    
    /**
     * Broadcast {@link #BROADCAST_PLAYLIST_SAVED} intent
     */
    private void broadcastPlaylistSaved(String filename) {
       Intent intent = new Intent();
       intent.setAction(BROADCAST_PLAYLIST_SAVED);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.putExtra(EXTRA_FILENAME, filename);
       broadcastManager.sendBroadcast(intent);
    }
    
    
    /**
     * Broadcast {@link #BROADCAST_ERROR} intent
     */
    private void broadcastError(String filename, String playlistId) {
       Intent intent = new Intent();
       intent.setAction(BROADCAST_ERROR);
       intent.addCategory(Intent.CATEGORY_DEFAULT);
       // Takes the status from the field, so callers must call setStatus before this method.
       intent.putExtra(EXTRA_STATUS, status.name());
       
       // A null filename or playlist id is left out of the broadcast instead of being sent as
       // null, as the expand errors do for the filename.
       if (filename != null) {
          intent.putExtra(EXTRA_FILENAME, filename);
       }
       
       if (playlistId != null) {
          intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       }
       
       broadcastManager.sendBroadcast(intent);
    }
    
    
    @Override
   protected void onHandleIntent(Intent intent) {
      
      // A null intent is ignored and nothing is broadcast.
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action)) {
            // Load a playlist from disk
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Maximum age in millisec of playlist file to consider it fresh
            // One day (1000ms * 60 * 60 * 24)  <- that's 86.4M milliseconds
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                  1000 * 60 * 60 * 24);
            
            // A null or empty filename reports ERROR_LOADING without touching storage.
            if (filename != null && !"".equals(filename)) {
               // Playlist filename specified, so use it to load playlist
               playlist = loadPlaylist(filename, maxAgeMillis);
            
               // Cancellation is checked before the null test, so a cancelled load reports
               // CANCELLED_LOADING even if readPlaylist completed; a cancelled expander left over
               // from an earlier expand also counts.
               if (cancelled ||
                     (playlistFile != null && playlistFile.isCancelled()) ||
                     (playlistExpander != null && playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  
               } else if (playlist == null) {
                  // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                  // if the loader was cancelled.
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries whichever status loadPlaylist left, so receivers can tell why nothing
                  // was loaded.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcast);
                  
               } else if (playlist != null) {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                  // Used to cache the new playlist
                  currentPlaylist = playlist;

                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  // Receivers get the id, not the playlist; getCurrentPlaylist returns the
                  // playlist itself after this assignment.
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
               
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            
         } else if (ACTION_EXPAND.equals(action)) {
            // Expand the current playlist with tracks from string array resources
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Reads the static playlist once; if it is null, expanding ends with ERROR_EXPANDING
            // and an error broadcast that has no id.
            Playlist oldPlaylist = currentPlaylist;
            
            if (oldPlaylist != null) {
               String playlistId = oldPlaylist.id;
               
               // Resource IDs of the string arrays holding the track data
               int filesId      = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
               // A missing extra defaults to 0, which is not a valid resource ID, so
               // getStringArray would throw Resources.NotFoundException; callers must supply all
               // four IDs.
               int titlesId     = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
               int descId       = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);

               String filename = intent.getStringExtra(EXTRA_FILENAME);

               // Saving needs a non-empty filename plus the flag; a null filename passes this
               // test, and savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // A cancel received before expanding starts skips building and returns at once with
               // CANCELLED_EXPANDING.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
                  
               } else if (oldPlaylist != null) {
                  Resources res = getResources();
                  
                  if (res != null) {
                     // Use resource IDs to load the string arrays
                     playlistExpander =
                           new Playlist.PlaylistExpander(
                                 oldPlaylist.id, oldPlaylist.title);

                     if (playlistExpander != null) {
                        // The four arrays are passed to expand in this order: files, titles,
                        // descriptions, track types.
                        String[] files      = res.getStringArray(filesId);
                        String[] titles     = res.getStringArray(titlesId);
                        String[] desc       = res.getStringArray(descId);
                        String[] trackTypes = res.getStringArray(trackTypesId);

                        // The expanded playlist keeps the old playlist's description, author,
                        // category and version; id and title come through the constructor.
                        playlistExpander.description = oldPlaylist.description;
                        playlistExpander.author = oldPlaylist.author;
                        playlistExpander.category = oldPlaylist.category;
                        playlistExpander.version = oldPlaylist.version;
                        
                        playlist = playlistExpander.expand(files, titles, desc, trackTypes)
                              .build();
                     }
                  }
               }
               
               // An expander cancelled during expand takes precedence, even if build returned a
               // playlist.
               if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);

               } else if (playlist != null) {
                  // EXPANDED is set before AudioService and receivers hear of the playlist; a save
                  // that follows then changes the status to SAVING and SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  // Hand the playlist that was expanded to the AudioService
                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     // Used to cache the new playlist
                     currentPlaylist = playlist;

                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
                  
                  if (saveAfterExpanding) {
                     // Runs on the same worker thread after the expanded broadcast, so the next
                     // queued intent waits until the write finishes.
                     savePlaylist(playlist, filename);
                  }
               
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
               
            } else {
               // Reached when no current playlist exists.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are missing.
            setStatus(PlaylistStatus.SAVING);            
            // Save playlist to disk
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Writes whatever currentPlaylist holds: the last loaded or expanded playlist, or one
            // passed to setCurrentPlaylist; if it is null, ERROR_SAVING is reported.
            savePlaylist(currentPlaylist, filename);
            
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
            
         }
      }
   }
    
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      if (intent != null) {
         final String action = intent.getAction();
         
         // Checked here on the main thread, before the intent is queued, so cancellation reaches a
         // load or expand that is still running instead of waiting behind it.
         if (ACTION_CANCEL.equals(action)) {
            // Cancel loading or expanding the playlist
            cancelled = true;
            
            // Cancel any operations in progress
            if (playlistFile != null) {
               // Marks the current loader cancelled; loadPlaylist and onHandleIntent check
               // isCancelled after open returns.
               playlistFile.state =
                     Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            
            // Stops the service; onDestroy then runs its own cancellation checks.
            stopSelf();
         }
      }
      
      // The cancel intent is still passed on and queued, and onHandleIntent does nothing for it.
      return super.onStartCommand(intent, flags, startId);
   }
}
