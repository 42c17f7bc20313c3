/*
 * Plays tracks through the player screen and AudioService and checks what the screen shows and
 * what the service plays: play and pause, load errors, refusal of a non-audio track, a newer tap
 * overriding an older load, wrap-around with repeat, going on at a track's end, shuffle's choices,
 * and resuming after a restart. Each test gets its own AppHost as a field, and @Before launches
 * the activity through it. tap and click press a row or a screen button and then settle the host,
 * so the service's work and the screen's updates finish before the assertions. As the assertions
 * show, tracks 0, 1 and 2 are Morning Song, River Walk and Evening Bells.
 */
package com.weldania.lguintanchachaofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();
    /**
     * Kept with the activity so that a restart can replace both.
     */
    private ActivityController<AudioPlayerActivity> controller;
    private AudioPlayerActivity activity;

    @Before
    public void start() {
        // The media framework's knowledge of every source: a three minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        launch();
    }

    private void launch() {
        controller = host.launch();
        activity = controller.get();
    }

    private View trackView(int index) {
        return AppHost.trackView(activity, index);
    }

    private void tap(int index) {
        trackView(index).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Null when the service holds no item, as after a failed load.
     */
    private String playing() {
        AudioItem item = service().getPlayingItem();
        return (item != null) ? item.title : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTrackPlaysAndPauses() {
        tap(1);
        assertEquals("River Walk", playing());
        assertTrue(service().isPlaying());
        assertEquals("River Walk", text(R.id.now_playing));
        assertEquals("Pause", text(R.id.play_pause));
        assertTrue(trackView(1).isSelected());

        click(R.id.play_pause);
        assertFalse(service().isPlaying());
        assertEquals("Play", text(R.id.play_pause));
        click(R.id.play_pause);
        assertTrue(service().isPlaying());
    }

    @Test
    public void failedLoadShowsItsMessage() {
        // Every load of track 0's URL now throws, so the tap must end in an error instead of
        // playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8080/morning.mp3"), new IOException("unreachable"));
        tap(0);
        assertNull(playing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_message).getVisibility());
        assertEquals("Unable to load Morning Song", text(R.id.error_message));

        // A load that works clears the message.
        tap(1);
        assertEquals(View.GONE, activity.findViewById(R.id.error_message).getVisibility());
    }

    @Test
    public void trackThatIsNoAudioIsRefusedWithItsMessage() {
        AudioItem clip = new AudioItem("http://127.0.0.1:8080/clip.mp4", "Clip", "", "video/mp4");
        // The loader is called directly with a video/mp4 item and an empty completion action, with
        // no settle afterwards, so the refusal must be reported before load returns.
        new TrackLoader(activity).load(clip, clip.file, new AudioPlayerActivity$TrackLoadListener(activity, clip), () -> { });
        assertEquals("Clip is not an audio track (video/mp4)", activity.lastErrorMessage);
    }

    @Test
    public void newerTapCancelsTheLoadStillPreparing() {
        // Both taps land before any settle, so the first load is still preparing when the second
        // starts; the hidden error message means the cancelled load reports no failure.
        trackView(0).performClick();
        trackView(2).performClick();
        host.settle();
        assertEquals("Evening Bells", playing());
        assertEquals(View.GONE, activity.findViewById(R.id.error_message).getVisibility());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowRepeat() {
        // Track 2 is the last of three, so with repeat off there is no next one.
        tap(2);
        assertFalse(activity.findViewById(R.id.next).isEnabled());
        click(R.id.repeat);
        assertTrue(activity.findViewById(R.id.repeat).isSelected());
        // With repeat on, next from the last track wraps to track 0, and previous from track 0
        // wraps back to track 2.
        click(R.id.next);
        assertEquals("Morning Song", playing());
        assertTrue(activity.findViewById(R.id.previous).isEnabled());
        click(R.id.previous);
        assertEquals("Evening Bells", playing());
        click(R.id.previous);
        assertEquals("River Walk", playing());
    }

    @Test
    public void endedTrackGoesOnToTheNextOne() {
        tap(0);
        // 180001 ms is one past the 180000 ms duration the media info provider gives, so the
        // player reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180001));
        host.settle();
        assertEquals("River Walk", playing());
    }

    @Test
    public void shufflePicksAnotherTrackEitherWay() {
        // Built directly, with no screen or service, so only the Playlist's choice of tracks is
        // tested.
        Playlist playlist = new Playlist("id", "", new ArrayList<>(Arrays.asList(
                new AudioItem("a", "A", "", "audio/mpeg"), new AudioItem("b", "B", "", "audio/mpeg"),
                new AudioItem("c", "C", "", "audio/mpeg"))));
        playlist.shuffle = true;
        playlist.currentTrack = 2;
        Set<Integer> picked = new HashSet<>();
        // 200 rounds of next and previous from track 2; the set must hold 0 and 1 but never 2, so
        // neither direction repeats the current track and both others come up.
        for (int i = 0; i < 200; i++) {
            picked.add(playlist.nextTrack());
            picked.add(playlist.previousTrack());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), picked);
    }

    @Test
    public void restartResumesTheTrackAndPosition() {
        tap(1);
        // Runs five seconds of playback on the main looper, so the saved position is at least 5000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        controller = host.restart();
        activity = controller.get();
        assertEquals("River Walk", text(R.id.now_playing));
        MediaPlayer[] created = new MediaPlayer[1];
        // Records the player that the play press creates after the restart, so its position can be
        // read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        click(R.id.play_pause);
        assertEquals("River Walk", playing());
        assertTrue(created[0].getCurrentPosition() >= 5000);
    }
}
