/*
 * Drives the track rows' download buttons against a local HTTP server and checks what the cache
 * service does with each download: the bytes it writes, the status each row shows, playback from
 * the saved file, cancelling, refusing a web page and reading a saved cache back. Each test
 * instance gets a fresh AppHost, which starts the app's static state over, and @Before launches
 * the activity through it. The helpers press a row or one of its buttons and then settle the host,
 * so services, worker threads and the main looper finish before the assertions. ShadowMediaPlayer
 * reports every source as playable, and the create listener records each player, so the newest one
 * shows what the app played.
 */
package com.weldania.lguintanchachaofln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The server answers any path; these two are what rows 0 and 1 download, as the assertions on
     * those rows show.
     */
    private static final String MORNING = "http://127.0.0.1:8080/morning.mp3";
    private static final String RIVER = "http://127.0.0.1:8080/river.mp3";
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, more than the 2500 KB first chunk, so every response goes
     * out in two writes.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];

    /**
     * A field initializer, so each test gets its own host and a reset of the app's static state.
     */
    private final AppHost host = new AppHost();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Holds river.mp3's response after its first chunk until the cancel test or stop() counts it
     * down.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private AudioPlayerActivity activity;

    @Before
    public void start() throws Exception {
        // Filled with a repeating pattern rather than zeros, so comparing the saved file would
        // catch missing or misplaced bytes.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        // A local server: river.mp3 pauses after 2.5 MB until the test lets it go on,
        // evening.mp3 answers with a web page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.equals("/evening.mp3");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            // The declared length is always the full 3 MiB, the web page included, so only the
            // content type sets evening.mp3 apart.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 2500 * 1024 = 2,560,000 bytes are written and flushed first, so a held river
                // download already has data and counts as running.
                out.write(AUDIO, 0, 2500 * 1024);
                out.flush();
                if (path.equals("/river.mp3")) {
                    // Waits at most 10 seconds, so a test that never opens the latch still gets
                    // the rest of the body.
                    slow.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 2500 * 1024, AUDIO.length - 2500 * 1024);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        // Every source is three minutes long and prepares with no delay, so loading succeeds for a
        // URL or a cached file alike.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Shadows are added in creation order, so the last entry is the player the app made most
        // recently.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = host.launch().get();
    }

    @After
    public void stop() {
        // Releases a river handler still waiting before the server stops; counting down an already
        // opened latch does nothing.
        slow.countDown();
        server.stop(0);
    }

    /**
     * Presses the button with the given id in a track's row, then settles so the started service's
     * work and the row's update finish.
     */
    private void click(int track, int id) {
        AppHost.trackView(activity, track).findViewById(id).performClick();
        host.settle();
    }

    private String status(int track) {
        return ((TextView) AppHost.trackView(activity, track).findViewById(R.id.cache_status)).getText().toString();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Taps the row itself; the newest player must have been given the local file path rather than
     * the URL, and be playing.
     */
    private void assertPlaysFromFile(int track, String path) {
        AppHost.trackView(activity, track).performClick();
        host.settle();
        assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void trackDownloadsAndPlaysFromItsFile() throws Exception {
        // One settle is enough for the whole download.
        click(0, R.id.download);
        assertEquals("Downloaded", status(0));
        assertFalse(AppHost.trackView(activity, 0).findViewById(R.id.download).isEnabled());
        String path = cache().getItemPath(MORNING);
        assertTrue(path.startsWith(cache().getCacheDirectory()));
        // The file holds every byte the server sent, in order.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        assertPlaysFromFile(0, path);
    }

    @Test
    public void downloadAndPlayPlaysWhenTheDownloadEnds() {
        // A single settle carries the download, its end and the start of playback from the saved
        // file.
        click(0, R.id.download_and_play);
        assertEquals("Morning Song", host.service(AudioService.class).getPlayingItem().title);
        assertEquals(DataSource.toDataSource(cache().getItemPath(MORNING)), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void deletedDownloadIsGone() {
        click(0, R.id.download);
        File file = new File(cache().getItemPath(MORNING));
        click(0, R.id.delete_download);
        assertFalse(file.exists());
        assertEquals("", status(0));
        assertTrue(AppHost.trackView(activity, 0).findViewById(R.id.download).isEnabled());
    }

    @Test
    public void offlineDownloadEndsItsNotificationAndDeleteStillWorks() {
        click(0, R.id.download);
        File file = new File(cache().getItemPath(MORNING));
        // With no active network, the download of track 1 cannot run; it must leave no foreground
        // notification behind, and deleting track 0's file must still work.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(1, R.id.download);
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        click(0, R.id.delete_download);
        assertFalse(file.exists());
    }

    @Test
    public void rowButtonRightAfterACacheBroadcastActsOnItsTrack() {
        View row = AppHost.trackView(activity, 0);
        // The broadcast is delivered synchronously, and the row was looked up before it, so the
        // click goes to a view taken before the list reacted.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(
                new Intent("com.acmeapps.lguintanchachaofln.AudioCache.broadcast.DELETED"));
        row.findViewById(R.id.download).performClick();
        host.settle();
        assertEquals("Downloaded", status(0));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        // Clicked without settling, so the download can be cancelled while the server holds
        // river.mp3 after its first chunk.
        AppHost.trackView(activity, 1).findViewById(R.id.download).performClick();
        // Delivers the download intent to the cache service without waiting for the download
        // itself.
        host.startServices();
        // Polls up to 500 times, 10 ms apart (about 5 seconds), running posted main-thread work
        // each time until the row shows the download running.
        for (int i = 0; i < 500 && !status(1).equals("Downloading…"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppHost.trackView(activity, 1).findViewById(R.id.cancel_download).isEnabled());
        // The download's notification shows while it runs.
        assertNotNull(shadowOf(cache()).getLastForegroundNotification());
        String path = cache().getItemPath(RIVER);
        // The cancel intent is delivered while the server still holds the body; only then is the
        // rest released and the host settled.
        AppHost.trackView(activity, 1).findViewById(R.id.cancel_download).performClick();
        host.startServices();
        slow.countDown();
        host.settle();
        assertEquals("Download cancelled", status(1));
        assertFalse(new File(path).exists());
        assertTrue(AppHost.trackView(activity, 1).findViewById(R.id.download).isEnabled());
    }

    @Test
    public void webPageIsRefused() {
        // Row 2 downloads evening.mp3, which the server answers as text/html.
        click(2, R.id.download);
        assertEquals("Download failed", status(2));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Unacceptable content type text/html"));
        assertFalse(cache().hasItemFile("http://127.0.0.1:8080/evening.mp3"));
    }

    @Test
    public void cacheIsSavedAndReadBackAfterARestart() {
        click(0, R.id.download);
        String path = cache().getItemPath(MORNING);
        // The cache is saved in a file named after the current playlist's id.
        String key = PlaylistManager.getCurrentPlaylist().id;
        assertTrue(activity.getFileStreamPath(key).exists());

        // restart destroys the services and resets static state but keeps files, so the status and
        // the path must come back from the saved cache.
        activity = host.restart().get();
        assertEquals("Downloaded", status(0));
        assertPlaysFromFile(0, path);
    }

    @Test
    public void oldCacheFileIsMergedByRequestLoad() throws Exception {
        // A downloaded file and a saved cache map pointing RIVER at it are written under the name
        // old-cache.
        File old = new File(cache().getCacheDirectory(), "old.mp3");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), AUDIO);
        AudioCacheMap saved = new AudioCacheMap(16, null, cache().getCacheDirectory());
        saved.setPath(RIVER, old.getPath());
        saved.setFlag(RIVER, true);
        saved.setStatus(RIVER, CacheItem.CacheStatus.DOWNLOADED);
        saved.write(activity.getFileStreamPath("old-cache"));

        // The load runs through the host's services, so its results show only after the settle.
        cache().requestLoad("old-cache");
        host.settle();
        assertEquals("Downloaded", status(1));
        assertEquals(old.getPath(), cache().getItemPath(RIVER));
        assertFalse(activity.getFileStreamPath("old-cache").exists());
        assertTrue(activity.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old-cache", false));
    }
}
