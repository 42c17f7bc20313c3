/*
 * IntentService that loads, expands and saves a playlist on its worker thread, records each step's
 * PlaylistStatus in shared preferences and reports results as local broadcasts. Callers send LOAD,
 * EXPAND or SAVE intents, and onHandleIntent dispatches on the action. loadPlaylist and
 * savePlaylist drive a Playlist.PlaylistLoader, while EXPAND builds a Playlist.PlaylistExpander
 * from string-array resources. The static currentPlaylist is shared state: a successful load or
 * expand replaces it, and EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come
 * first. CANCEL is seen in onStartCommand on the main thread and sets the volatile state that the
 * worker checks after each step.
 */
package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService 
{
    /**
     * Preference file that holds the last status under key STATUS, so the static getters can read
     * it from any context without a service instance.
     */
    private static final String PREFS_NAME = "com.weldania.lguintanchachaofln.Audioplayer_1597233885_07dbf0990c.PlaylistManager";

    /**
     * Prefix of incoming action names, which getActionPrefix returns; extra keys use a shorter
     * prefix of their own.
     */
    public static final String IN    = "com.weldania.lguintanchachaofln.Audioplayer_1597233885_07dbf0990c.PlaylistManager.";
    public static final String IN_ACTION_LOAD        = IN + "action.LOAD";
    public static final String IN_ACTION_EXPAND      = IN + "action.EXPAND";
    public static final String IN_ACTION_SAVE        = IN + "action.SAVE";
    public static final String IN_ACTION_CANCEL      = IN + "action.CANCEL";
	public static final String IN_EXTRA_FILENAME     = "com.weldania.lguintanchachaofln" + ".PlaylistManager.extra.FILENAME";
	public static final String IN_EXTRA_MAX_AGE      = "com.weldania.lguintanchachaofln" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String IN_EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln" + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String IN_EXTRA_TITLES_RES_ID   = "com.weldania.lguintanchachaofln" + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String IN_EXTRA_DESC_RES_ID     = "com.weldania.lguintanchachaofln" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String IN_EXTRA_TRACK_TYPE_RES_ID = "com.weldania.lguintanchachaofln" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String IN_EXTRA_SAVE_AFTER   = "com.weldania.lguintanchachaofln" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * Prefix of outgoing broadcast actions; replies also reuse IN_EXTRA_FILENAME as the key for
     * the file name.
     */
    public static final String OUT   = "com.weldania.lguintanchachaofln.Audioplayer_1597233885_07dbf0990c.PlaylistManager.broadcast.";
    public static final String OUT_ACTION_PLAYLIST_LOADED     = OUT + "PLAYLIST_LOADED";
    public static final String OUT_ACTION_PLAYLIST_NOT_LOADED = OUT + "PLAYLIST_NOT_LOADED";
    public static final String OUT_ACTION_PLAYLIST_EXPANDED   = OUT + "PLAYLIST_EXPANDED";
    public static final String OUT_ACTION_PLAYLIST_SAVED      = OUT + "PLAYLIST_SAVED";
    public static final String OUT_ACTION_ERROR               = OUT + "ERROR";
    public static final String OUT_EXTRA_STATUS      = "com.weldania.lguintanchachaofln" + ".PlaylistManager.extra.STATUS";
    public static final String OUT_EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln" + ".PlaylistManager.extra.PLAYLIST_ID";

    public static String getActionPrefix()
    {
	    return IN;
    }

    // The current full playlist.

    private static Playlist currentPlaylist = null;


    /**
     * Holds the last value passed to setStatus; volatile because onDestroy and onStartCommand read
     * it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader from the latest load or save, kept so that onStartCommand and onDestroy can set
     * it to BUSY_CANCELLING.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Set by CANCEL and never reset, so any later LOAD or EXPAND handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;


    public AudioplayerPlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Audioplayer_1597233885_07dbf0990c_PlaylistManager");
    }


    /**
     * Reads the persisted status rather than the field and returns UNKNOWN when no STATUS has been
     * written; valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if( prefs != null && prefs.contains("STATUS") ) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);      //ILLEGAL_ARGUMENT_EXCEPTION
        }

        return status;
    }


    /**
     * Based on the last status written, so it stays true until a later step overwrites LOADING or
     * EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }


    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * An EXPAND with saving goes EXPANDING, then EXPANDED, then SAVING, so this is true before and
     * after the EXPANDED gap.
     */
    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    /**
     * Seeds or replaces the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * When an intent lacks the max-age extra, onHandleIntent falls back to one day; this builder
     * always sends 0 so the stored playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent(IN_ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(IN_EXTRA_FILENAME, filename);
        final long proposedStaleness = 0;               // 0 disables the staleness check
        intent.putExtra( IN_EXTRA_MAX_AGE, proposedStaleness );
        return intent;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast method relies on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A loader is told to cancel only if it is reading or writing and the status is not
        // SAVING, so a running save is not interrupted; a started or running expander is always
        // cancelled.
        if( ! (status == PlaylistStatus.SAVING) && storage != null ) {
            if( storage.isReading() || storage.isWriting() ) {
                storage.state = Playlist.PlaylistLoader.LoaderState.BUSY_CANCELLING;
            }
        }
        if( expander != null ) {
            if( expander.isStarted() || expander.isRunning() ) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int result;

        // A null intent maps to an empty action, so the CANCEL test cannot throw.
        String action = (intent != null) ? intent.getAction() : "";

        // CANCEL acts here on the main thread instead of waiting in the queue, so it can reach the
        // worker while that thread is still busy with an earlier intent.
        if( IN_ACTION_CANCEL.equals(action) ) {
            cancelled = true;
            if( storage != null ) {
                storage.state = Playlist.PlaylistLoader.LoaderState.BUSY_CANCELLING;
            }
            if( expander != null ) {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which repeats the cancel checks.
            stopSelf();
        }
        // Every intent, CANCEL included, is still queued; onHandleIntent has no CANCEL branch, so
        // it does nothing there.
        result = super.onStartCommand(intent, flags, startId);
        return result;
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if( intent != null ) {
            String action = intent.getAction();

			// LOAD

            if( IN_ACTION_LOAD.equals(action) ) {
                // LOADING is written first so that isLoadingOrExpanding sees it while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(IN_EXTRA_FILENAME);
                // Without the extra, a playlist stored 30 hours ago is 108,000,000 ms old, which
                // exceeds 86,400,000, so it is treated as STALE and not read.
                long proposedStaleness = intent.getLongExtra(IN_EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // An empty or null filename fails at once with ERROR_LOADING, and broadcastError
                // leaves out a null name.
                if( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null );
                }
                else {
                    Playlist playlist = loadPlaylist( filename, proposedStaleness );

                    // Cancellation is checked after loading and wins over the result: even a
                    // playlist that was read is dropped and reported as CANCELLED_LOADING.
                    if( cancelled || ( (storage != null) && storage.isCancelled() ) || ( (expander != null) && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null );
                    }
                    else if( playlist != null ) {
                        broadcastLoaded( filename, playlist );
                    }
                    else {
                        // A null result without cancellation covers NOT_FOUND, STALE and
                        // ERROR_LOADING; broadcastNotLoaded sends whichever status loadPlaylist
                        // set.
                        broadcastNotLoaded(filename);
                    }
                }

            }
			// EXPAND AND MAYBE SAVE

            else if( IN_ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the shared playlist; if none is set, the branch ends in
                // ERROR_EXPANDING with no id.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if( basePlaylist != null ) {
                    // All four resource extras must be supplied, because with the default 0
                    // getStringArray throws Resources.NotFoundException.
                    final int FILES_RES_ID        = intent.getIntExtra(IN_EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID       = intent.getIntExtra(IN_EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(IN_EXTRA_DESC_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID  = intent.getIntExtra(IN_EXTRA_TRACK_TYPE_RES_ID, 0);
                    String filename = intent.getStringExtra(IN_EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and reports ERROR_SAVING; an empty name turns saving off.
                    boolean save = ! "".equals(filename) &&
                            intent.getBooleanExtra(IN_EXTRA_SAVE_AFTER, false);

                    // A cancel that arrived before expansion starts ends the branch here without
                    // building anything.
                    if( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, basePlaylist.id );
                        return;
                    }
                    else if( basePlaylist != null ) {
                        Resources resources = getResources();
                        if( resources != null ) {
                            // The expander starts with the base id and title, then copies creator,
                            // info, annotation and image before the tracks are added.
                            expander = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.title );
                            if( expander != null ) {
                                String[] files        = resources.getStringArray(FILES_RES_ID);
                                String[] titles       = resources.getStringArray(TITLES_RES_ID);
                                String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] trackTypes   = resources.getStringArray(TRACK_TYPES_RES_ID);

                                expander.creator = basePlaylist.creator;
                                expander.info = basePlaylist.info;
                                expander.annotation = basePlaylist.annotation;
                                expander.image = basePlaylist.image;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation during expansion is reported as CANCELLED_EXPANDING even if a
                    // playlist came back.
                    if( (expander != null) && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, basePlaylist.id );
                    }
                    else if( expandedPlaylist != null ) {
                        // AudioService receives the expanded playlist, and it does so before
                        // broadcastExpanded replaces currentPlaylist with the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        // Saving runs only after the EXPANDED broadcast, so receivers get a second
                        // broadcast, PLAYLIST_SAVED or ERROR, and the status moves on to SAVED or
                        // ERROR_SAVING.
                        if( save ) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, basePlaylist.id );
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
                }

            }
			// SAVE

            else if( IN_ACTION_SAVE.equals(action) ) {
                // savePlaylist sets SAVING again on the normal path, or replaces it with
                // ERROR_SAVING when the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);

                // Whatever currentPlaylist holds at this moment is saved; a null one ends in
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(IN_EXTRA_FILENAME);
                savePlaylist( playlist, filename );
            }
        }
    }


    /**
     * Returns a playlist only if the file opened, was neither cancelled nor failed and is fresh
     * enough; along the way it sets the status and notifies AudioService.
     */
    private Playlist loadPlaylist( String filename, long proposedStaleness )
    {
        Playlist playlist = null;

        // The new loader replaces the field, so a CANCEL from onStartCommand reaches this load.
        storage = new Playlist.PlaylistLoader();

        if( storage != null ) {

            try {
                // now is taken before open, so the age is measured from the moment loading began.
                final long now = System.currentTimeMillis();
                storage.open(this, filename);  //IOEXCEPTION

                if(storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled or failed open skips reading, and the method returns null.
                if( ! storage.isCancelled() && ! storage.hasFailed() ) {
                    // With a maximum of 86,400,000 ms and a timestamp 1,000 ms in the future, the
                    // age is -1,000, so the playlist is STALE; a maximum of 0 or less always
                    // reads.
                    long actualStaleness = now - storage.timestamp;
                    // a negative age (clock set back) also counts as stale
                    if( ! (proposedStaleness <= 0) && (actualStaleness < 0 || actualStaleness > proposedStaleness) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.read(this);             //IOEXCEPTION
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before broadcastLoaded updates
                        // currentPlaylist, and it gets it even if the load is later reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch( FileNotFoundException fnfex)  {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch( IOException ioex ) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        if( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage keeps CANCEL able to reach this loader, though onDestroy skips it
            // while the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);

            if( storage != null ) {
                try {
                    // On success the status becomes SAVED and PLAYLIST_SAVED is sent; an
                    // IOException gives ERROR_SAVING and an error broadcast.
                    storage.save(this, filename);       //IOEXCEPTION
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch( IOException ioex ) {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError( filename, null );
                }
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if( playlist != null ) {
            Intent reply = new Intent();
            reply.setAction(OUT_ACTION_PLAYLIST_LOADED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is set before sendBroadcast, so a receiver that calls
            // getCurrentPlaylist on this broadcast gets the new playlist.
            currentPlaylist = playlist;
            reply.putExtra(IN_EXTRA_FILENAME, filename);
            reply.putExtra(OUT_EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(reply);
        }
    }


    private void broadcastNotLoaded(String filename)
    {
        Intent reply = new Intent();
        reply.setAction(OUT_ACTION_PLAYLIST_NOT_LOADED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        reply.putExtra(OUT_EXTRA_STATUS, status.name());
        reply.putExtra(IN_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(reply);
    }


    private void broadcastExpanded(Playlist playlist)
    {
        if( playlist != null ) {
            Intent reply = new Intent();
            reply.setAction(OUT_ACTION_PLAYLIST_EXPANDED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending for the same reason as in broadcastLoaded.
            currentPlaylist = playlist;
            reply.putExtra(OUT_EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(reply);
        }
    }


    private void broadcastSaved(String filename)
    {
        Intent reply = new Intent();
        reply.setAction(OUT_ACTION_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(IN_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(reply);
    }


    /**
     * All failures share one action, so receivers must read OUT_EXTRA_STATUS to tell which step
     * failed; filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent reply = new Intent();
        reply.setAction(OUT_ACTION_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(OUT_EXTRA_STATUS, status.name());
        if( filename != null ) {
            reply.putExtra(IN_EXTRA_FILENAME, filename);
        }
        if( playlistId != null ) {
            reply.putExtra(OUT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(reply);
    }


    /**
     * Updates the field and the preference together, so getStatus and the broadcasts that follow
     * agree.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        putStatus("STATUS", status);
    }


    private void putStatus(String key, PlaylistStatus value)
    {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the value can be read as soon as
        // this returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

}
