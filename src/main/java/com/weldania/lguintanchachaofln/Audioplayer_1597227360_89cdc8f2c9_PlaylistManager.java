/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time through onHandleIntent, while cancel requests are also acted on at once in
 * onStartCommand. Each action records a PlaylistStatus both in the status field and in private
 * SharedPreferences through setStatus, so static helpers such as readStatus and
 * isLoadingOrExpanding can answer from any context. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND reads as its source and SAVE writes out, so a successful
 * LOAD or a setCurrentPlaylist call must come first. Outcomes go out as intents with BROADCAST_*
 * actions through the broadcaster made in onCreate, and AudioService is told directly of loaded
 * and expanded playlists.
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

/**
 * Background IntentService for loading, expanding and saving playlists.
 */
public class Audioplayer_1597227360_89cdc8f2c9_PlaylistManager extends IntentService
{
    /** The current playlist. */
    private static Playlist currentPlaylist;

    /** Instance of PlaylistLoader that does the actual loading and saving. */
    private volatile Playlist.PlaylistLoader loader;

    /** Instance of PlaylistExpander that expands Tracks. */
    private volatile Playlist.PlaylistExpander expander;

    /** Status of latest playlist mutation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Whether cancelling was requested. */
    private volatile boolean cancelled;

    /** Used to send local broadcast messages. */
    private android.support.v4.content.c broadcaster;

    /**
     * Constructor.
     */
    public Audioplayer_1597227360_89cdc8f2c9_PlaylistManager()
    {
        // The name given to IntentService for its worker thread.
        super("Audioplayer_1597227360_89cdc8f2c9_PlaylistManager");
    }

    /**
     * Load given filename.
     *
     * @return Intent with paramaters for starting the PlaylistManager
     */
    static Intent createLoadIntent(
        final Context context,
        final String filename)
    {
        // Targets this class explicitly, with ACTION_LOAD and no data URI, so onHandleIntent takes
        // its load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597227360_89cdc8f2c9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillis > 0; without this extra onHandleIntent would use its default of 86400000
        // ms, one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Utility method to load a playlist.
     *
     * @return Playlist that was loaded, or null.
     */
    private Playlist loadPlaylist(
        final String filename,
        final long maxAgeMillis)
    {
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while open or load is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before open so the age is measured from when loading began; for example
                // currentMillis 10000 and a saved timestamp of 4000 give an age of 6000.
                final long currentMillis = System.currentTimeMillis();
                loader.open(this, filename);

                // A failed open stores ERROR_LOADING, and the next check also needs !hasFailed, so
                // nothing else runs for it.
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() &&
                    !loader.hasFailed())
                {
                    // The timestamp is only read after a successful open, which is what sets it
                    // from the saved playlist.
                    final long ageMillis = currentMillis - loader.timestamp;

                    // With maxAgeMillis 5000, an age of 6000 is STALE and 3000 loads; a negative
                    // age, a saved time later than now, is also treated as STALE.
                    if ((maxAgeMillis > 0) &&
                        ((ageMillis < 0) ||
                         (ageMillis > maxAgeMillis)))
                    {
                        // There was a previous saved playlist,
                        // but it's too old; so don't load it.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.load(this);
                        // FRESH is stored before AudioService is told, and onHandleIntent only
                        // puts the result in currentPlaylist afterwards, once it has checked for
                        // cancellation.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // This handler must come before the IOException one, since FileNotFoundException
                // is a subclass and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Returns null on STALE, NOT_FOUND or ERROR_LOADING, a failed open() included. It also
        // returns null when the loader was cancelled after open(), and then the stored status
        // stays LOADING.
        return playlist;
    }

    /* Constants */
    private static final String ACTION_PREFIX =
        "com.weldania.lguintanchachaofln.Audioplayer_1597227360_89cdc8f2c9.PlaylistManager.";

    /**
     * Returns the prefix that starts every ACTION_ and BROADCAST_ string in this class.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * The SharedPreferences file written by putStatus in this service and read by readStatus from
     * any context, with the status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME =
        "com.weldania.lguintanchachaofln.Audioplayer_1597227360_89cdc8f2c9.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a prefix of their own, so their names can't be built from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.weldania.lguintanchachaofln.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read as a long; when absent the load branch uses 86400000 ms, and 0 or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** Unable to load, expand or save, and saying why. */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** The playlist was loaded successfully. */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** The playlist could not be loaded. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** This version of the playlist was saved successfully. */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** This version of the playlist was expanded successfully. */
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Read the last stored playlist status.
     *
     * @return The stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        // UNKNOWN is returned when nothing has been stored yet, for example before the service has
        // handled any intent.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences =
            context.getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
            {
                // The stored text comes from status.name() in putStatus, so valueOf maps it back
                // to the same constant; a string naming no constant would make valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Return the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist
     *            The current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Return whether playlist is busy expanding.
     *
     * @return Whether playlist is busy expanding.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Decides from the stored status, not the instance field, so callers without the service
        // instance can ask.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether playlist is busy loading or expanding.
     *
     * @return Whether playlist is busy loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // Both checks use one read, so the two comparisons see the same value.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return whether playlist is busy saving or expanding.
     *
     * @return Whether playlist is busy saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set the status and store it.
     *
     * @param status
     *            The status.
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field feeds broadcastError and onDestroy, and the stored copy feeds the static
        // helpers; setting both keeps them in step.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Store a status in SharedPreferences.
     *
     * @param name
     *            Key used to store the status.
     * @param status
     *            The PlaylistStatus value.
     */
    private void putStatus(
        final String name,
        final PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences =
            this.getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor =
                sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the next step runs or a broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status.
     *
     * @param filename
     *            File name of the playlist, or null.
     * @param playlistId
     *            Id of the playlist, or null.
     */
    private void broadcastError(
        final String filename,
        final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller stores the matching status with
        // setStatus just before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are added only when given, so receivers find the extra absent
        // rather than null.
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Sent through the broadcaster set up in onCreate.
        broadcaster.a(intent);
    }

    /**
     * Broadcast that a playlist version has been saved.
     *
     * @param filename
     *            File name for the version of the saved playlist.
     */
    private void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.a(intent);
    }

    /**
     * Save a playlist with the specified filename.
     */
    private void savePlaylist(
        final Playlist playlist,
        final String filename)
    {
        // A null playlist, which happens when ACTION_SAVE arrives before anything is loaded, or a
        // null or empty filename ends the save with ERROR_SAVING and an error broadcast.
        if ((playlist == null) ||
            (filename == null) ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored here as well as in ACTION_SAVE, because a save after expanding starts
        // from EXPANDED; onDestroy reads SAVING to leave a running save alone.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a cancel from onStartCommand now reaches this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            // SAVED and the saved broadcast happen only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, so every broadcast in onHandleIntent can use it.
        broadcaster = android.support.v4.content.c.a(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop a pending load, unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() ||
             loader.isRunning()))
        {
            // The loader is stopped by setting its state field to CANCELLED directly.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // A pending or running expansion is cancelled whatever the status is.
        if ((expander != null) &&
            (expander.isPending() ||
             expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent is ignored, with no change to the stored status.
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
            // read, and it is left in place if the loader gets cancelled.
            setStatus(PlaylistStatus.LOADING);

            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);

            // The default applies only when the extra is missing; createLoadIntent always sets it
            // to 0.
            final long maxAgeMillis =
                intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000);

            // A missing or empty filename is reported as ERROR_LOADING before any loader is made.
            if ((filename == null) ||
                "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loadPlaylist returns: the flag from onStartCommand, a cancelled
            // loader, or a cancelled expander left from an earlier EXPAND all turn the result into
            // CANCELLED_LOADING and an error broadcast, even when a playlist was loaded.
            if (cancelled ||
                ((loader != null) && loader.isCancelled()) ||
                ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                // Broadcast that playlist is loaded.
                if (playlist != null)
                {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast goes out, so a receiver calling
                    // getCurrentPlaylist already gets the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.a(localIntent);
                }
            }
            else
            {
                // The status sent is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                // was cancelled.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.a(localIntent);
                // Ends the intent here, so nothing more runs for a failed load.
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // EXPANDING is stored first, so isExpanding and the other helpers report it while the
            // arrays are read and expanded.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // A local copy, so a setCurrentPlaylist call during expansion does not change the
            // source used here.
            final Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist != null)
            {
                final String id = sourcePlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces no save; a null filename still uses the extra, and
                // savePlaylist would then reject it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !("".equals(filename)) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                        false;

                // A cancel that came before expansion starts stops it at once, reporting the
                // source playlist id.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null)
                {
                    final Resources resources = getResources();

                    if (resources != null)
                    {
                        // Stored in the field so onStartCommand and onDestroy can cancel it; the
                        // id and title come from the source playlist.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                        if (expander != null)
                        {
                            // The four extras are resource ids of string arrays, read here and
                            // passed to expand in this order: files, titles, descriptions, track
                            // types.
                            final String[] filesResIds =
                                resources.getStringArray(filesResId);

                            final String[] titlesResIds =
                                resources.getStringArray(titlesResId);

                            final String[] descriptionResIds =
                                resources.getStringArray(descriptionsResId);

                            final String[] trackTypesResIds =
                                resources.getStringArray(trackTypesResId);

                            // The remaining metadata is copied from the source so the expanded
                            // playlist keeps it.
                            expander.author = sourcePlaylist.author;
                            expander.copyright = sourcePlaylist.copyright;
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;

                            expandedPlaylist = expander.expand(
                                filesResIds,
                                titlesResIds,
                                descriptionResIds,
                                trackTypesResIds).getPlaylist();
                        }
                    }
                }

                // Cancellation is checked after expand returns and wins over any result it
                // produced.
                if ((expander != null) &&
                    expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    // EXPANDED is stored before AudioService and the broadcast receive the
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast that playlist is expanded.
                    if (expandedPlaylist != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers see the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.a(localIntent);
                    }

                    // The save runs after the EXPANDED broadcast and moves the status on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when expand gave no playlist or no Resources were available; the
                    // error carries the source id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else
            {
                // With no current playlist there is no id, so the error carries neither filename
                // nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or filename
            // into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                currentPlaylist,
                intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(
        final Intent intent,
        final int flags,
        final int startId)
    {
        // Runs when the intent is delivered, before IntentService queues it, so a cancel reaches a
        // job already running on the worker thread instead of waiting behind it.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
            // Checked by onHandleIntent after loading and before expanding.
            cancelled = true;

            if (loader != null)
            {
                // As in onDestroy, the loader is cancelled by setting its state directly.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Requests that the service stop once the loader and expander are marked cancelled.
            stopSelf();
        }

        // Cancel intents also go through IntentService's normal handling, where onHandleIntent's
        // ACTION_CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
