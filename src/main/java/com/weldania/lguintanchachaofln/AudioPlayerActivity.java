package com.weldania.lguintanchachaofln;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The player screen: the playlist's tracks in a grid.
 */
public class AudioPlayerActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.json";

    private Playlist playlist;
    private TrackAdapter adapter;
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(PlaylistManager.PUB_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.PUB_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.PUB_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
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
                PlaylistManager.setCurrentPlaylist(new Playlist());
                startService(createExpandIntent(AudioPlayerActivity.this, PLAYLIST_FILENAME));
            } else if (PlaylistManager.PUB_PLAYLIST_LOADED.equals(action)) {
                startService(createExpandIntent(AudioPlayerActivity.this, PLAYLIST_FILENAME));
            } else if (PlaylistManager.PUB_PLAYLIST_EXPANDED.equals(action)) {
                playlist = PlaylistManager.getCurrentPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            description = (TextView) view.findViewById(R.id.track_description);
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
        }

        @Override
        public int getItemCount() {
            return (playlist == null) ? 0 : playlist.tracks.size();
        }
    }
}
