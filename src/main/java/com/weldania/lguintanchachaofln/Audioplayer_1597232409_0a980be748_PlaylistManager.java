/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches by action. Loading
 * reads a file through a PlaylistLoader and checks its age. Expanding builds a new playlist from
 * the static current playlist plus four string-array resources, and saving writes the current
 * playlist to a file. Status changes are kept both in a field and in shared preferences, so the
 * static readStatus, isLoading, isExpanding and isSaving queries work from any component. Cancel
 * requests are acted on in onStartCommand ahead of the queue, flagging the live loader and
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

public class Audioplayer_1597232409_0a980be748_PlaylistManager extends IntentService {
    /*
     * Constants
     */
    private static final String PACKAGE_NAME =
            "com.weldania.lguintanchachaofln";
    /**
     * Actions are built on this name, so ACTION_LOAD is CLASS_NAME + ".action.LOAD". It also names
     * the preferences file, so changing it means a previously stored status is no longer read.
     */
    private static final String CLASS_NAME =
            PACKAGE_NAME + ".Audioplayer_1597232409_0a980be748.PlaylistManager";

    private static final String ACTION_PREFIX =
            CLASS_NAME + ".";
    /**
     * Broadcast actions add "broadcast." after the action prefix, so they share getActionPrefix()
     * with the request actions.
     */
    private static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX +  "broadcast.";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Extra keys use the package name rather than CLASS_NAME as their base.
     */
    private static final String EXTRA_PREFIX =
            PACKAGE_NAME + ".PlaylistManager.";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * storeStatus and readStatus must open this same preferences file, where the status is held
     * under the single key PREF_STATUS.
     */
    private static final String PREFS_BASE_NAME = CLASS_NAME;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Max playlist age used when a load intent carries no {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L*60*60*1000;
    /**
     * Any max age at or below this value disables the staleness check in loadPlaylist.
     */
    private static final long NO_STALENESS_CHECK_MILLISECS = 0L;


    /**
     * Static, so the playlist outlives a single service instance. Load and expand replace it on
     * success, and expand and save read it as their input.
     */
    private static Playlist mCurrentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent creates them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Set by a cancel request and never cleared, so once set, every later load or expand handled
     * by this service instance reports cancelled.
     */
    private volatile boolean mIsCancelled;
    private LocalBroadcastManager mBroadcaster;
    /**
     * In-memory copy of the last status, sent as the reason by broadcastError and by the
     * not-loaded broadcast.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597232409_0a980be748_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super(Audioplayer_1597232409_0a980be748_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates a playlist load intent that skips the staleness check
     * @param context
     * @param filename playlist file to load
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1597232409_0a980be748_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the saved playlist is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_STALENESS_CHECK_MILLISECS);
        return intent;
    }

    /**
     * load the playlist
     * @param filename playlist file to load
     * @param maxAge the oldest we will accept a preexisting (previously-saved) playlist; 0 or less skips the check
     * @return the loaded playlist, or null when stale or on error (check status)
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader!=null) {
            try {
                // Time is taken before the load, so the time spent reading the file does not add
                // to the playlist's age.
                long nowTime = System.currentTimeMillis();
                mLoader.load(this, filename);
                // A cancelled load that throws nothing leaves the status the caller set, a failed
                // one sets ERROR_LOADING, and both return null.
                if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) { // check for cancel
                    // Example: with the default max age of 86,400,000 ms, a playlist stamped
                    // 90,000,000 ms before nowTime is STALE and one stamped an hour before is
                    // accepted. A timestamp after nowTime gives a negative age, which is also
                    // STALE.
                    long age = (nowTime - mLoader.timestamp);
                    if (maxAge <= NO_STALENESS_CHECK_MILLISECS || !(age < 0 || age > maxAge)) { // check for stale
                        newPlaylist = mLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }


    /**
     * reads the last stored playlist status
     * @param context
     * @return
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String statusName;
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        // With no stored status, as before the first request, the result is UNKNOWN.
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_BASE_NAME, Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREF_STATUS)) {
            statusName = prefs.getString(PREF_STATUS, defaultStatus.name());
            // The stored value is an enum name written by storeStatus, so valueOf maps it back to
            // the constant.
            return PlaylistStatus.valueOf(statusName);
        }
        return defaultStatus;
    }

    /**
     * @return the prefix shared by the actions of this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components replace the playlist that later expand and save requests use as input.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1597232409_0a980be748_PlaylistManager.mCurrentPlaylist = currentPlaylist;
    }

    /**
     * saves the playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String filepath) {
        // A null playlist or a null or empty path fails before any loader is created. ERROR_SAVING
        // is set first because broadcastError reports mStatus.
        if (playlist==null || filepath==null || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigning mLoader lets a cancel request in onStartCommand reach the saving loader.
        // onDestroy leaves it alone while the status is SAVING.
        mLoader = new Playlist.PlaylistLoader(playlist);
        if (mLoader==null){
            return;
        }

        try {
            mLoader.save(this, filepath);
            // On success the saved broadcast carries the path that was written.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filepath);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
        }
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the stored value
     * read by readStatus are updated together.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        storeStatus(PREF_STATUS, status);

    }

    private void broadcastSaved(String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filepath);
        mBroadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_BASE_NAME, Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }

    }

    /**
     * Sends mStatus as the reason, so callers must set the failing status first. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filepath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filepath!=null) {
            intent.putExtra(EXTRA_FILENAME, filepath);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.LOADING
                || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.SAVING
                || status==PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent is delivered, and every broadcast
        // method depends on it.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, in which
        // case the saving loader is left as it is. A live expander is cancelled in either case.
        if (mStatus != PlaylistStatus.SAVING
                && mLoader != null
                && (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mExpander != null
                && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles load, expand and save requests on the worker thread.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;

        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to 24 hours, while createLoadIntent sends 0
                // to skip the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // This check comes after loading and overrides whatever status loadPlaylist
                    // set. An expander left cancelled by an earlier request on this instance also
                    // counts.
                    if (mIsCancelled || (mLoader!=null && mLoader.isCancelled())
                            || (mExpander!=null && mExpander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist!=null) {
                        // playlist loaded so broadcast it
                        if (playlist!=null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced before the broadcast, so
                            // receivers can fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // failed to load so broadcast it
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoading, isSaving and isExpanding all report
                // true while it runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inputPlaylist = mCurrentPlaylist;
                if (inputPlaylist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist outputPlaylist = null;
                // The input id is kept so that error broadcasts sent after expanding still name
                // the playlist being expanded.
                String inputId = inputPlaylist.id;
                // All four resource IDs must be supplied. A missing extra defaults to 0.
                int fileResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when requested and the filename is not empty. A null filename passes
                // this test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        ? true
                        : false;
                if (mIsCancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist !=null) {
                    Resources resources = getResources();
                    if (resources!=null) {
                        // Playlist-level fields are copied from the input, while the tracks come
                        // from the four resource arrays.
                        mExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                        if (mExpander != null) {
                            String[] fileUris = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] types = resources.getStringArray(typeResId);
                            Playlist.PlaylistExpander expander = mExpander;
                            expander.performer = inputPlaylist.performer;
                            expander.genre = inputPlaylist.genre;
                            expander.songwriter = inputPlaylist.songwriter;
                            expander.comment = inputPlaylist.comment;
                            outputPlaylist = expander.expand(fileUris, titles, descriptions, types).getPlaylist();
                        }
                    }
                }
                // An expander cancelled mid-run wins over any result, so nothing is broadcast as
                // expanded.
                if (mExpander!=null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputId);
                    return;
                } else if (outputPlaylist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told first, then the current playlist is replaced and
                    // the expanded broadcast sent.
                    AudioService.onPlaylistExpanded(outputPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputId);
                    return;
                }
                // broadcast expansion
                if (outputPlaylist!=null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(outputPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                    mBroadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving comes after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or an error. The status moves from EXPANDED to SAVING.
                if (save) {
                    savePlaylist(outputPlaylist, filename);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                Playlist playlist;
                String filepath;
                // SAVING is set here and again in savePlaylist. The input is always the static
                // current playlist, so a null one gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = mCurrentPlaylist;
                filepath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filepath);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation handled in onStartCommand
            }
        }
    }

    /**
     * {@link #ACTION_CANCEL} is handled here instead of going through the queue, so it
     * takes effect before any pending load or expand work. It marks the service as
     * cancelled, cancels the loader and the expander and stops the service.
     * @param intent the start request
     * @param flags Additional data about this request.
     * @param startId A unique integer representing this specific request to
     * start.  Use with {@link #stopSelfResult(int)}.
     * @return indicator of how the system should proceed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the request arrives, while the worker may still be
        // busy with an earlier intent.
        if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
            mIsCancelled = true;
            if (mLoader !=null) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (mExpander !=null) {
                mExpander.cancel();
            }
            stopSelf();
        }

        // Every intent, cancel included, is still handed to IntentService. A cancel that reaches
        // onHandleIntent does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
