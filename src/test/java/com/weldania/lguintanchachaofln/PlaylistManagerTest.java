/*
 * Tests the playlist service round trip by starting PlaylistManager or expand intents on the
 * Robolectric application and catching the local broadcast each one sends. Each test sets up the
 * playlist file or the in-memory current playlist, runs one intent, then checks the broadcast
 * action, its status extra and the current playlist. The receiver registered before each test
 * fills a shared list that run clears before every intent, so every run must produce exactly one
 * broadcast.
 */
package com.weldania.lguintanchachaofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "test-playlist.json";
    /**
     * Extra key for a load intent's maximum file age in milliseconds; a load without it ignores
     * the file's age.
     */
    private static final String MAX_AGE = "com.weldania.lguintanchachaofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra key on not-loaded broadcasts that holds a PlaylistStatus name, compared with name()
     * below.
     */
    private static final String STATUS = "com.weldania.lguintanchachaofln.PlaylistManager.extra.STATUS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PlaylistManager.PUB_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.PUB_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.PUB_PLAYLIST_EXPANDED);
        // An intent filter matches only if it holds every category the intent carries, so this
        // admits broadcasts that carry the default category; intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Clearing first means the count covers only this intent; settling before counting lets the
     * service finish, so a missing or doubled broadcast fails the test here.
     */
    private Intent run(Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        host.settle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /**
     * Both callers set a current playlist first; readStatus then reports SAVED, which is why the
     * expansion also leaves the file on disk.
     */
    private Intent expandAndSave() {
        return run(AudioPlayerActivity.createExpandIntent(app, FILE));
    }

    @Test
    public void missingFileIsNotLoaded() {
        // Nothing writes FILE in this test, so the load reports NOT_FOUND and sets no current
        // playlist.
        Intent result = run(PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistManager.PUB_PLAYLIST_NOT_LOADED, result.getAction());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), result.getStringExtra(STATUS));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandCarriesStateAndSavesForTheNextLoad() {
        Playlist playlist = new Playlist();
        playlist.currentTrack = 2;
        playlist.trackPosition = 4200;
        playlist.shuffle = true;
        playlist.repeat = true;
        PlaylistManager.setCurrentPlaylist(playlist);

        // Expansion fills in the three tracks but keeps the id, track index, position and both
        // flags set above.
        assertEquals(PlaylistManager.PUB_PLAYLIST_EXPANDED, expandAndSave().getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.id, expanded.id);
        assertEquals(3, expanded.tracks.size());
        assertEquals("River Walk", expanded.tracks.get(1).title);
        assertEquals("http://127.0.0.1:8080/river.mp3", expanded.tracks.get(1).file);
        assertEquals(2, expanded.currentTrack);
        assertEquals(4200, expanded.trackPosition);
        assertTrue(expanded.shuffle && expanded.repeat);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

        // Clearing the in-memory playlist means anything read back must have come from the saved
        // file.
        PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistManager.PUB_PLAYLIST_LOADED, loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist read = PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.id, read.id);
        assertEquals(3, read.tracks.size());
        // A field not checked after expansion, proving descriptions also survive the save and
        // load.
        assertEquals("Church bells at dusk", read.tracks.get(2).description);
        assertEquals(4200, read.trackPosition);
    }

    @Test
    public void oldFileIsStaleUnderAMaximumAge() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist());
        expandAndSave();
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, two days before now; the other fields of the
        // saved JSON are kept.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        // A limit of 86,400,000 ms (one day) is shorter than the file's two-day age, so the load
        // reports STALE.
        Intent load = PlaylistManager.createLoadIntent(app, FILE).putExtra(MAX_AGE, 24 * 60 * 60 * 1000L);
        Intent result = run(load);
        assertEquals(PlaylistManager.PUB_PLAYLIST_NOT_LOADED, result.getAction());
        assertEquals(PlaylistStatus.STALE.name(), result.getStringExtra(STATUS));

        // Without an age limit the same file loads.
        assertEquals(PlaylistManager.PUB_PLAYLIST_LOADED, run(PlaylistManager.createLoadIntent(app, FILE)).getAction());
    }

    @Test
    public void brokenFileIsAnError() throws Exception {
        // A file that exists but ends mid-object gives ERROR_LOADING, not NOT_FOUND.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        Intent result = run(PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistManager.PUB_PLAYLIST_NOT_LOADED, result.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), result.getStringExtra(STATUS));
    }
}
