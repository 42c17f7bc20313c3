/*
 * Lists the playlist's tracks and plays them through a bound AudioService, with downloads handled
 * by a bound AudioCacheService. onCreate binds both services, registers local receivers for cache
 * and playlist broadcasts and asks PlaylistManager to load the playlist file; a loaded or missing
 * playlist is then expanded from resource arrays, and only on the EXPANDED broadcast does the
 * activity take the playlist and join the cache to it. Playing runs from playTrack through
 * TrackLoader and its listener to onTrackLoaded and AudioService, and each completed track starts
 * the next. Track info is read on a background thread with a timeout fallback, and lookupId makes
 * answers of cancelled lookups do nothing.
 */
package com.weldania.lguintanchachaofln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * The player screen: the playlist's tracks in a grid, and the controls that play them.
 */
public class AudioPlayerActivity extends Activity {
    /**
     * The same file name is used to load, expand and save the playlist.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    // The intent with which a finished "download and play" comes back: the track's URI.
    static final String ACTION_PLAY_DOWNLOADED = "com.weldania.lguintanchachaofln.action.PLAY_DOWNLOADED";
    static final String EXTRA_TRACK_URI = "com.weldania.lguintanchachaofln.extra.TRACK_URI";
    /**
     * Dialog ids for showDialog and removeDialog; the helper classes use them too.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOOKING_UP = 3;
    // How long a track-info lookup may take before the title and description show alone.
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Set by the load listener on a failed load, cleared by playTrack; updateControls hides
     * errorView while it is null.
     */
    String lastErrorMessage;
    /**
     * These fields are filled by the fallback or by the lookup's callback, and updateTrackInfo
     * copies them into dialog 2.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Set true when dialog 2 is shown and reset by its dismiss listener.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private TrackAdapter adapter;
    private TrackLoader trackLoader;
    private AudioService audioService;
    private CacheServiceApi cacheService;
    private TextView nowPlaying;
    private TextView errorView;
    private Button playPause;
    private Button next;
    private Button previous;
    private Button shuffle;
    private Button repeat;
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();
    private final ServiceConnection audioConnection = new AudioConnection();
    private final ServiceConnection cacheConnection = new CacheConnection();
    private final BroadcastReceiver cacheReceiver = new CacheReceiver();
    /**
     * Bound to the thread that constructs the activity, the UI thread, so posts to it may touch
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * One background thread, so track-info and picture reads run one at a time in the order
     * posted.
     */
    private HandlerThread lookupThread;
    private Handler lookups;
    // Counts the lookups, so that the answer to one that stopUpdates ended does nothing.
    private int lookupId;
    /**
     * Held so stopUpdates can remove the fallback before it runs.
     */
    private Runnable pendingFallback;
    /**
     * Null until onCreateDialog first builds dialog 2; updateTrackInfo does nothing before then.
     */
    private AlertDialog trackInfoDialog;
    private ImageView albumArt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);
        trackLoader = new TrackLoader(this);
        lookupThread = new HandlerThread("track-info");
        lookupThread.start();
        lookups = new Handler(lookupThread.getLooper());
        albumArt = findViewById(R.id.album_art);
        nowPlaying = findViewById(R.id.now_playing);
        errorView = findViewById(R.id.error_message);
        playPause = findViewById(R.id.play_pause);
        next = findViewById(R.id.next);
        previous = findViewById(R.id.previous);
        shuffle = findViewById(R.id.shuffle);
        repeat = findViewById(R.id.repeat);
        playPause.setOnClickListener(v -> playOrPause());
        // These use playlist unchecked; updateControls keeps them disabled while playlist or
        // audioService is null.
        next.setOnClickListener(v -> playTrack(playlist.nextTrack()));
        previous.setOnClickListener(v -> playTrack(playlist.previousTrack()));
        shuffle.setOnClickListener(v -> {
            playlist.shuffle = !playlist.shuffle;
            updateControls();
        });
        repeat.setOnClickListener(v -> {
            playlist.repeat = !playlist.repeat;
            updateControls();
        });
        // Called before any service connects, so every control starts disabled.
        updateControls();
        bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter cacheFilter = new IntentFilter();
        // All six cache broadcasts refresh the list; only ERROR may also show a toast.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
            cacheFilter.addAction(CacheServiceApi.PREFIX + "AudioCache.broadcast." + action);
        }
        // With the default category in the filter, broadcasts sent with that category still match.
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, cacheFilter);

        IntentFilter filter = new IntentFilter(PlaylistManager.PUB_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.PUB_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.PUB_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The answer comes back as one of the three playlist broadcasts handled by
        // PlaylistReceiver.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs each time the activity leaves the foreground, not only on exit.
        savePlaylist();
    }

    @Override
    protected void onDestroy() {
        // Ends any lookup and its fallback before the lookup thread quits, so no late answer
        // reaches a destroyed activity.
        stopUpdates();
        lookupThread.quit();
        trackLoader.cancel();
        if (audioService != null) {
            // Cleared so the service no longer calls onTrackCompleted on this activity.
            audioService.completionListener = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(audioConnection);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // Saves the playback state with the playlist, so that a restart resumes there.
    private void savePlaylist() {
        // Nothing is saved before the playlist has been expanded and taken.
        if (playlist == null) {
            return;
        }
        if (audioService != null) {
            audioService.keepPosition();
        }
        Intent intent = new Intent(PlaylistManager.ACTION_SAVE, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    private void playOrPause() {
        if (audioService == null || playlist == null) {
            return;
        }
        // Playing pauses; a paused item resumes; with nothing loaded the playlist's current track
        // is loaded.
        if (audioService.isPlaying()) {
            audioService.pause();
        } else if (audioService.getPlayingItem() != null) {
            audioService.resume();
        } else {
            playTrack(playlist.currentTrack);
        }
        updateControls();
    }

    // Loads the playlist's track at index (nothing for -1); onTrackLoaded plays it.
    private void playTrack(int index) {
        // Rejects -1 from nextTrack or previousTrack and any index past the end; with 5 tracks,
        // index 5 returns.
        if (index < 0 || index >= playlist.tracks.size()) {
            return;
        }
        AudioItem item = playlist.tracks.get(index);
        // Cleared so an earlier failure's message is not shown for this load.
        lastErrorMessage = null;
        trackLoader.load(item, sourceOf(item), new AudioPlayerActivity$TrackLoadListener(this, item), this::updateControls);
    }

    // A finished "download and play" plays its track.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ignored until the playlist is expanded; tracks are matched on the URI that
        // downloadAndPlay put in the intent.
        if (ACTION_PLAY_DOWNLOADED.equals(intent.getAction()) && playlist != null) {
            String uri = intent.getStringExtra(EXTRA_TRACK_URI);
            for (int i = 0; i < playlist.tracks.size(); i++) {
                if (playlist.tracks.get(i).file.equals(uri)) {
                    playTrack(i);
                }
            }
        }
    }

    // Where a track is played and read from: its downloaded file, else its URL.
    private String sourceOf(AudioItem item) {
        // The cached path is used only when the cache has a file for the URL and that file is
        // still on disk.
        if (cacheService != null && cacheService.hasItemFile(item.file)) {
            String path = cacheService.getItemPath(item.file);
            if (new File(path).exists()) {
                return path;
            }
        }
        return item.file;
    }

    // The cache's key is the current playlist's, so that the cache is saved and loaded with it.
    private void joinCache() {
        if (cacheService != null && playlist != null) {
            cacheService.setCurrentKey(playlist.id);
            // Refreshes the list so each row shows its status in the cache now selected.
            adapter.notifyDataSetChanged();
        }
    }

    private void downloadAndPlay(AudioItem item) {
        Intent play = new Intent(ACTION_PLAY_DOWNLOADED, null, this, AudioPlayerActivity.class);
        play.putExtra(EXTRA_TRACK_URI, item.file);
        // FLAG_IMMUTABLE exists from Android M; FLAG_UPDATE_CURRENT replaces the extras of a
        // matching PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Intents that differ only in extras match as PendingIntents, so the track's index as
        // request code keeps each track's URI from overwriting another's.
        cacheService.enqueueDownload(item.file, false, true,
                PendingIntent.getActivity(this, playlist.tracks.indexOf(item), play, flags));
    }

    // Shows dialog 3 while the track's metadata is looked up off the UI thread, then dialog 2.
    private void showTrackInfo(final AudioItem item) {
        // stopUpdates runs before id is taken; with lookupId 4 it becomes 5 and 5 is kept, and a
        // later stopUpdates makes 6, so this answer is dropped.
        stopUpdates();
        showDialog(DIALOG_LOOKING_UP);
        final int id = lookupId;
        // Computed on the UI thread, since it reads from cacheService.
        final String source = sourceOf(item);
        pendingFallback = new AudioPlayerActivity$ShowTrackInfo(this, item);
        // If no answer comes within ten seconds, the fallback shows title and description alone;
        // its stopUpdates then drops the real answer.
        handler.postDelayed(pendingFallback, TRACK_INFO_TIMEOUT_MILLIS);
        lookups.post(() -> {
            Runnable answer;
            try {
                TrackInfo info = TrackInfo.read(source);
                // The callback's stopUpdates removes the fallback once the answer is shown.
                answer = () -> new AudioPlayerActivity$TrackInfoCallback(this, item).onTrackInfo(info);
            } catch (RuntimeException e) {
                answer = () -> {
                    // Removes the fallback so dialog 2 does not open after the failure toast.
                    stopUpdates();
                    new AudioPlayerActivity$TrackInfoFailure(this).run();
                };
            }
            Runnable result = answer;
            handler.post(() -> {
                // Compared on the UI thread, where lookupId is also changed, so the check and the
                // change cannot overlap.
                if (id == lookupId) {
                    result.run();
                }
            });
        });
    }

    // Cancels the pending track-info lookup and its fallback: a late answer does nothing.
    void stopUpdates() {
        lookupId++;
        if (pendingFallback != null) {
            handler.removeCallbacks(pendingFallback);
            pendingFallback = null;
        }
    }

    // Puts the track fields into dialog 2.
    void updateTrackInfo() {
        if (trackInfoDialog != null) {
            trackInfoDialog.setTitle(trackTitle);
            trackInfoDialog.setMessage(getString(R.string.track_info, trackArtist, trackAlbum, trackGenre,
                    trackComment, trackDescription));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOOKING_UP) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            // Cancelling the progress dialog ends the lookup and its fallback.
            dialog.setOnCancelListener(d -> stopUpdates());
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackInfoDialog = new AlertDialog.Builder(this).setTitle("").setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
            trackInfoDialog.setOnDismissListener(d -> showingTrackInfo = false);
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is reused after the first showing, so its text is refreshed each time it
            // is shown.
            updateTrackInfo();
        }
    }

    // Shows the track's embedded picture through Glide, or the placeholder when it has none.
    private void showArt(final AudioItem item) {
        final String source = sourceOf(item);
        lookups.post(() -> {
            byte[] picture;
            try {
                picture = TrackInfo.readPicture(source);
            } catch (RuntimeException e) {
                picture = null;
            }
            final byte[] art = picture;
            handler.post(() -> {
                // The picture is dropped if the activity is finishing or another item, by
                // identity, became current while it was read.
                if (isFinishing() || playlist.getCurrentItem() != item) {
                    return;
                }
                if (art != null) {
                    Glide.with(this).load(art).placeholder(R.drawable.no_art).into(albumArt);
                } else {
                    // Clearing cancels any Glide load still pending for the view, so it cannot
                    // overwrite the placeholder.
                    Glide.clear(albumArt);
                    albumArt.setImageResource(R.drawable.no_art);
                }
            });
        });
    }

    // The loaded track becomes the playlist's current one and plays through AudioService.
    void onTrackLoaded(AudioItem item, LoadedTrack track) {
        if (audioService != null) {
            audioService.play(item, track);
        } else {
            // With no service the player is released, since nothing would play it.
            track.player.release();
        }
        showArt(item);
    }

    // The track ended: the next one plays, if the playlist has one.
    private void onTrackCompleted() {
        // A negative index means the playlist has no next track, so only the controls are
        // refreshed.
        int following = playlist.nextTrack();
        if (following >= 0) {
            playTrack(following);
        } else {
            updateControls();
        }
    }

    void updateControls() {
        // Playing needs both the playlist and the audio service; shuffle and repeat need only the
        // playlist.
        boolean ready = playlist != null && audioService != null;
        playPause.setEnabled(ready);
        playPause.setText(ready && audioService.isPlaying() ? R.string.pause : R.string.play);
        next.setEnabled(ready && playlist.nextTrack() >= 0);
        previous.setEnabled(ready && playlist.previousTrack() >= 0);
        shuffle.setEnabled(playlist != null);
        repeat.setEnabled(playlist != null);
        shuffle.setSelected(playlist != null && playlist.shuffle);
        repeat.setSelected(playlist != null && playlist.repeat);
        AudioItem current = (playlist != null) ? playlist.getCurrentItem() : null;
        nowPlaying.setText((current != null) ? current.title : "");
        errorView.setText(lastErrorMessage);
        errorView.setVisibility((lastErrorMessage != null) ? View.VISIBLE : View.GONE);
        // Rebinds the rows, so the highlight follows the current track.
        adapter.notifyDataSetChanged();
    }

    private final class AudioConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            @SuppressWarnings("unchecked")
            ServiceBinder<AudioService> serviceBinder = (ServiceBinder<AudioService>) binder;
            audioService = serviceBinder.getService();
            // Set on each connection and cleared in onDestroy.
            audioService.completionListener = AudioPlayerActivity.this::onTrackCompleted;
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            @SuppressWarnings("unchecked")
            ServiceBinder<AudioCacheService> serviceBinder = (ServiceBinder<AudioCacheService>) binder;
            cacheService = serviceBinder.getService();
            // joinCache needs both the cache and the playlist, and is called on each arrival, so
            // the later one does the work.
            joinCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    }

    // The cache's news: the list shows each track's status; an error with a message is told.
    private final class CacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".ERROR")) {
                String message = intent.getStringExtra(CacheServiceApi.EXTRA_ERROR_MESSAGE);
                if (message == null) {
                    // Without a message the file extra is shown instead; an empty result shows
                    // nothing.
                    message = intent.getStringExtra(CacheServiceApi.EXTRA_FILE);
                }
                if (message != null && message.length() > 0) {
                    Toast.makeText(AudioPlayerActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    // Fills the current playlist with the tracks of the app's arrays, then saves it.
    static Intent createExpandIntent(Context context, String filename) {
        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, context, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlaylistManager.PUB_PLAYLIST_NOT_LOADED.equals(action)) {
                // A new empty playlist is made current so the expansion has one to fill.
                PlaylistManager.setCurrentPlaylist(new Playlist());
                startService(createExpandIntent(AudioPlayerActivity.this, PLAYLIST_FILENAME));
            } else if (PlaylistManager.PUB_PLAYLIST_LOADED.equals(action)) {
                startService(createExpandIntent(AudioPlayerActivity.this, PLAYLIST_FILENAME));
            } else if (PlaylistManager.PUB_PLAYLIST_EXPANDED.equals(action)) {
                // Only now does the activity take the playlist, join the cache and enable the
                // controls.
                playlist = PlaylistManager.getCurrentPlaylist();
                joinCache();
                updateControls();
                if (playlist.getCurrentItem() != null) {
                    showArt(playlist.getCurrentItem());
                }
            }
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheStatus;
        final Button download;
        final Button downloadAndPlay;
        final Button cancelDownload;
        final Button deleteDownload;

        TrackHolder(View view) {
            super(view);
            // The position is read at click time, so a row plays the track it shows now.
            view.setOnClickListener(v -> playTrack(getLayoutPosition()));
            view.setOnLongClickListener(v -> {
                showTrackInfo(item());
                return true;
            });
            cacheStatus = view.findViewById(R.id.cache_status);
            download = view.findViewById(R.id.download);
            downloadAndPlay = view.findViewById(R.id.download_and_play);
            cancelDownload = view.findViewById(R.id.cancel_download);
            deleteDownload = view.findViewById(R.id.delete_download);
            // onBindViewHolder enables these buttons only when cacheService was non-null at bind
            // time, since each downloaded or downloading state needs it.
            download.setOnClickListener(v -> cacheService.downloadFile(item().file));
            downloadAndPlay.setOnClickListener(v -> downloadAndPlay(item()));
            cancelDownload.setOnClickListener(v -> cacheService.cancelDownload(item().file));
            deleteDownload.setOnClickListener(v -> cacheService.deleteCachedFile(item().file));
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
        }

        AudioItem item() {
            return playlist.tracks.get(getLayoutPosition());
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = playlist.tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Highlights the playlist's current track.
            holder.itemView.setSelected(position == playlist.currentTrack);
            CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getCacheItem(item.file).getStatus() : null;
            boolean downloaded = cacheService != null && cacheService.hasItemFile(item.file);
            // QUEUED and DOWNLOADING both count as downloading: cancel is enabled and starting
            // another download is not.
            boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
            // A file on disk wins over the status; otherwise the cache_status entry at the
            // status's ordinal is shown, so that array follows the enum's order.
            holder.cacheStatus.setText(downloaded ? getString(R.string.downloaded)
                    : (status != null) ? getResources().getStringArray(R.array.cache_status)[status.ordinal()] : "");
            holder.download.setEnabled(cacheService != null && !downloaded && !downloading);
            holder.downloadAndPlay.setEnabled(cacheService != null && !downloaded && !downloading);
            holder.cancelDownload.setEnabled(downloading);
            holder.deleteDownload.setEnabled(downloaded);
        }

        @Override
        public int getItemCount() {
            // Zero rows before the playlist arrives, so binding never reads a null playlist.
            return (playlist == null) ? 0 : playlist.tracks.size();
        }
    }
}
