/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and builds a result intent for each outcome (loaded, not loaded, expanded, saved or error)
 * that is passed to broadcastManager.a. Each status change is held in a volatile field and also
 * committed to private SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can check progress from any ContextWrapper without a service reference. A
 * successful load or expand is stored in the static lastPlaylist. EXPAND uses that playlist as its
 * source and SAVE writes it out, so a load, expand or setLastPlaylist must come first. CANCEL is
 * acted on in onStartCommand: it flags the current loader and expander and then stops the service.
 */
package com.weldania.lguintanchachaofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597226448_f65ebe471b_PlaylistManager extends IntentService {
	/**
	 * These request actions are matched in onHandleIntent and onStartCommand. Only LOAD has a
	 * builder here, createLoadIntent.
	 */
	private static final String ACTION_LOAD = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.action.CANCEL";

    /**
     * Every result intent carries CATEGORY_DEFAULT. ERROR and PLAYLIST_NOT_LOADED also carry the
     * status name in EXTRA_STATUS, so receivers can tell why the request failed.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREF_FILENAME = "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
	
    public static final String EXTRA_FILENAME = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.weldania.lguintanchachaofln.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguintanchachaofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When a LOAD intent lacks this extra, onHandleIntent uses DateUtils.DAY_IN_MILLIS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance and is shared through getLastPlaylist and
     * setLastPlaylist. Within this class it is written only after a successful load or expand.
     */
    private static Playlist lastPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by CANCEL and never cleared. Once it is set, every later LOAD, and every EXPAND that has
	 * a source playlist, handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

    /**
     * Starts as UNKNOWN without being persisted. broadcastError and the NOT_LOADED intent copy its
     * current name, so setStatus has to run before those intents are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Audioplayer_1597226448_f65ebe471b_PlaylistManager() {
		super("Audioplayer_1597226448_f65ebe471b_PlaylistManager");
	}
	
	/**
	 * A max age of 0 accepts a saved playlist of any age, unlike a LOAD intent that lacks the
	 * extra and so gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1597226448_f65ebe471b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading neither failed nor was cancelled and the age passes
	 * the check below. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancellation without failure leaves the caller's LOADING status as it was.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
        // Stored in the field before load runs, so a CANCEL handled in onStartCommand can mark
        // this loader while it is working.
        playlistLoader  = new Playlist.PlaylistLoader();
        try {
            if (playlistLoader != null) {
                // now is taken before load, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    long savedAt = playlistLoader.savedAt;
                    long age = now - savedAt;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
	}

    /**
     * Reads the last committed status name and falls back to UNKNOWN when none is stored. A stored
     * string that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_FILENAME,
		        0);
		if (preferences != null
				&& preferences.contains(KEY_STATUS)) {
			String statusString = preferences.getString(KEY_STATUS, 
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Returns the common prefix of the four request actions and the five broadcast actions above.
     * The EXTRA_ keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.weldania.lguintanchachaofln.Audioplayer_1597226448_f65ebe471b.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
	 * status goes to SAVING and then either to SAVED with a PLAYLIST_SAVED intent, or to
	 * ERROR_SAVING with an error intent if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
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
    /**
     * The status field is assigned only here, so the in-memory value and the persisted value
     * change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intentPlaylistSaved = new Intent();
		intentPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
		intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.a(intentPlaylistSaved);
	}
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so a readStatus call made after
	 * setStatus returns sees the new name.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREF_FILENAME,
		        0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {                   	
				editor.putString(key, status.name());
				editor.commit();
           }
        }
    }

    /**
     * The filename and playlist id are added only when they are non-null, so receivers must allow
     * either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(ACTION_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(Audioplayer_1597226448_f65ebe471b_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.a(intentError);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained in onCreate, so it is ready before any intent reaches onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // While status is SAVING the loader is left alone. Otherwise a loader that is still
        // loading or saving is marked CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
		super.onDestroy();
	}

	/**
	 * IntentService runs each intent on one worker thread in arrival order, so LOAD, EXPAND and
	 * SAVE never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename gives ERROR_LOADING at once, without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns and takes precedence, so a
					// playlist that did load is still dropped and CANCELLED_LOADING is reported.
					if (cancelled || 
                            playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentPlaylistLoaded = new Intent();
							intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
							intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
							intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(intentPlaylistLoaded);
						}						
					} else {
						// Reached when loadPlaylist returned null without cancellation.
						// EXTRA_STATUS then holds the reason, for example STALE or NOT_FOUND.
						Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.a(intentPlaylistNotLoaded);
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a source playlist the request fails with ERROR_EXPANDING, and the error
                // intent carries neither a filename nor an id.
                Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each id defaults to 0 when absent. The four arrays are read with
                    // getStringArray and passed to addTracks in the order files, titles,
                    // descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so savePlaylist would then receive null
                    // and end in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// The flag is sampled once, so the check before expanding and the report after
					// it agree even if CANCEL arrives in between.
					boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						Resources resources;
						if (sourcePlaylist != null 
								&& (resources = getResources()) != null) {
							// Only the id and name go to the constructor. Description, image URL,
							// author and link are copied from the source before tracks are added.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.link = sourcePlaylist.link;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}						
					}
					if (cancelledBeforeExpanding) {
						// already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
                        // On success, AudioService is told first, then lastPlaylist and the
                        // PLAYLIST_EXPANDED intent are updated, and the optional save runs last,
                        // so it writes the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.a(intentPlaylistExpanded);
						}						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds at this moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
	 * intent is still inside onHandleIntent instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
