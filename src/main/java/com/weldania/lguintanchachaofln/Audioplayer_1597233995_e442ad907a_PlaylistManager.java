/*
 * Runs playlist load, expand and save requests one at a time as an IntentService, choosing the
 * work in onHandleIntent by the intent action. Each step records a PlaylistStatus in the status
 * field and in shared preferences under "STATUS", so the static helpers can report progress to
 * other components without a reference to the service. Outcomes are sent as local intents whose
 * action is actionPrefix() plus a broadcast suffix. A successful load or expansion replaces the
 * static currentPlaylist, and EXPAND works on that playlist, so a LOAD must come first. CANCEL is
 * caught in onStartCommand, which flags the active loader or expander that the worker checks
 * afterwards.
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

public class Audioplayer_1597233995_e442ad907a_PlaylistManager extends IntentService
{

    /**
     * The name passed to super names the worker thread; the UNKNOWN status stays in memory only
     * until the first setStatus persists a value.
     */
    public Audioplayer_1597233995_e442ad907a_PlaylistManager()
    {
        super("Audioplayer_1597233995_e442ad907a_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the maximum age to 0, which turns the staleness check in loadPlaylist off, so a file of
     * any timestamp is accepted.
     */
    static Intent newLoadIntent(Context context, String s)
    {
        android.content.Intent intent = new Intent("com.weldania.lguintanchachaofln.Audioplayer_1597233995_e442ad907a.PlaylistManager.action.LOAD", null, context, Audioplayer_1597233995_e442ad907a_PlaylistManager.class);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, failed, stale, not found or throws. Only FRESH
     * loads notify AudioService. A cancelled read leaves the status unchanged; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        // The new loader is stored in the volatile field before reading, so that onStartCommand or
        // onDestroy on the main thread can mark this read as cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader playlistloader = loader;
        Playlist playlist = null;
        if(playlistloader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // The current time is taken before readFile, so the time spent reading does not
                // count toward the file's age.
                long l1 = System.currentTimeMillis();
                loader.readFile(this, s);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // A positive maximum age rejects files that are too old or dated in the future
                    long l2 = l1 - loader.timestamp;
                    // Example with a maximum age of 86,400,000 ms: a file stamped 90,000,000 ms
                    // before l1 gives l2 = 90,000,000 > l, which makes it STALE; one stamped 1,000
                    // ms after l1 gives l2 = -1,000, which is also STALE.
                    if(l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                // Reached with a null playlist when the read failed, so a failed loader overrides
                // the LOADING status that onHandleIntent set.
                if(loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // A missing file is kept apart from other IOExceptions, so the PLAYLIST_NOT_LOADED
                // intent can carry NOT_FOUND instead of ERROR_LOADING.
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Reads the value last committed by putStatus, which outlives this service instance. The
     * stored text is always an enum name(), so valueOf round-trips it; UNKNOWN is returned when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597233995_e442ad907a.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String actionPrefix()
    {
        return "com.weldania.lguintanchachaofln.Audioplayer_1597233995_e442ad907a.PlaylistManager.";
    }

    /**
     * Puts the in-memory status into the intent, so callers set the failure status first; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1597233995_e442ad907a_PlaylistManager.actionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", s1);
        // Hands the intent to the LocalBroadcastManager's a method, using the instance created in
        // onCreate.
        broadcastManager.a(intent);
    }

    private void broadcastSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1597233995_e442ad907a_PlaylistManager.actionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", s);
        broadcastManager.a(intent);
    }

    /**
     * A static field shared by all instances, so it keeps the last loaded or expanded playlist
     * after the service stops.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this goes through the persisted status, not the field, so it can
     * be called with any ContextWrapper while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag;
        if(readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this sees the new value.
     */
    private void putStatus(String s, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.weldania.lguintanchachaofln.Audioplayer_1597233995_e442ad907a.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and goes straight to
     * ERROR_SAVING with an error intent. A failed write also falls through to that path after its
     * stack trace is printed.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if(playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writing loader; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.writeFile(this, s);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(s);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field used by the outgoing intents and the persisted copy read by the static
     * helpers in step.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        putStatus("STATUS", playliststatus);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every intent-sending path uses this manager, so none of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A write is never cancelled here: the loader is flagged only when the status is not
        // SAVING and the loader is pending or running.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String s = intent.getAction();
        if("com.weldania.lguintanchachaofln.Audioplayer_1597233995_e442ad907a.PlaylistManager.action.LOAD".equals(s))
        {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String s6 = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
            // The default of 86,400,000 ms (one day) applies only when the extra is absent;
            // newLoadIntent always supplies 0.
            long l = intent.getLongExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(s6 == null || "".equals(s6))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s6, null);
            } else
            {
                Playlist playlist2 = loadPlaylist(s6, l);
                // The global cancelled flag, a cancelled loader or a cancelled expander from an
                // earlier EXPAND each send this load down the CANCELLED_LOADING path, even when a
                // playlist was built.
                if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if(playlist2 == null)
                    {
                        Intent intent3 = new Intent();
                        intent3.setAction(Audioplayer_1597233995_e442ad907a_PlaylistManager.actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        // The status here is whatever loadPlaylist left, for example NOT_FOUND,
                        // STALE or ERROR_LOADING, or still LOADING after a loader cancellation
                        // that the check above missed.
                        intent3.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS", status.name());
                        intent3.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", s6);
                        broadcastManager.a(intent3);
                    } else
                    if(playlist2 != null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(Audioplayer_1597233995_e442ad907a_PlaylistManager.actionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the intent is sent, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist2;
                        intent2.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME", s6);
                        intent2.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        broadcastManager.a(intent2);
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s6, null);
                }
            }
        } else
        if("com.weldania.lguintanchachaofln.Audioplayer_1597233995_e442ad907a.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist1 = currentPlaylist;
            // Expansion needs a playlist from an earlier LOAD or expansion; without one, the error
            // intent carries neither a filename nor an id.
            if(playlist1 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept before expansion, so the error intents below can name the playlist
            // even when expansion yields nothing.
            String s2 = playlist1.id;
            int i = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int l2 = intent.getIntExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s3 = intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME");
            Playlist playlist;
            Playlist playlist3;
            Resources resources;
            boolean flag;
            // Saving requires the SAVE_AFTER_EXPANDING extra and a filename that is not empty. A
            // null filename still sets the flag, and savePlaylist then rejects it with
            // ERROR_SAVING.
            if("".equals(s3))
                flag = false;
            else
            if(intent.getBooleanExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                flag = true;
            else
                flag = false;
            // A CANCEL that arrived earlier in this instance stops expansion before any resources
            // are read.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist1.id);
                playlist = null;
                return;
            } else
            if(playlist1 != null && (resources = getResources()) != null)
            {
                // Only id and name pass through the constructor; description, author, coverArt and
                // category are copied onto the expander before build.
                expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                Playlist.PlaylistExpander playlistexpander = expander;
                if(playlistexpander != null)
                {
                    // The four resource ids default to 0 when their extras are absent, and each
                    // one is resolved with getStringArray.
                    String as[] = resources.getStringArray(i);
                    String as1[] = resources.getStringArray(j);
                    String as2[] = resources.getStringArray(k);
                    String as3[] = resources.getStringArray(l2);
                    playlistexpander.description = playlist1.description;
                    playlistexpander.author = playlist1.author;
                    playlistexpander.coverArt = playlist1.coverArt;
                    playlistexpander.category = playlist1.category;
                    playlist3 = playlistexpander.addTracks(as, as1, as2, as3).build();
                } else
                {
                    playlist3 = null;
                }
                if(playlist3 != null)
                {
                    playlist = playlist3;
                } else
                {
                    playlist = null;
                }
            } else
            {
                playlist = null;
            }
            // Cancellation is checked before the result, so a playlist built after cancel() is
            // thrown away.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s2);
            } else
            if(playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expansion before currentPlaylist is replaced and
                // before the PLAYLIST_EXPANDED intent is sent.
                AudioService.onPlaylistExpanded(playlist);
                if(playlist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction(Audioplayer_1597233995_e442ad907a_PlaylistManager.actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    intent1.putExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.a(intent1);
                }
                // The save runs on the same worker thread, after the expansion intent has been
                // sent.
                if(flag)
                    savePlaylist(playlist, s3);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s2);
            }
        } else
        if("com.weldania.lguintanchachaofln.Audioplayer_1597233995_e442ad907a.PlaylistManager.action.SAVE".equals(s))
        {
            // savePlaylist sets SAVING again and then validates currentPlaylist and the filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME"));
        } else
        if("com.weldania.lguintanchachaofln.Audioplayer_1597233995_e442ad907a.PlaylistManager.action.CANCEL".equals(s))
            return;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Cancellation is handled here because onHandleIntent runs queued intents one at a time
        if(intent != null)
        {
            String s = intent.getAction();
            if("com.weldania.lguintanchachaofln.Audioplayer_1597233995_e442ad907a.PlaylistManager.action.CANCEL".equals(s))
            {
                // Set on the main thread while the worker may be blocked in readFile or in
                // expansion; the worker sees it only at its next check, and no shown code clears
                // it again.
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // Stops the service, so its onDestroy also runs the cancellation checks there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }

    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while
     * onHandleIntent reads it on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private static Playlist currentPlaylist = null;
    /**
     * Holds the most recent loader, whether it reads or writes, so cancellation reaches whichever
     * operation ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
}
