/*
 * Drives the track info dialog and album art of AudioPlayerActivity under Robolectric, with native
 * graphics so bitmaps hold real pixels and ShadowPictureRetriever supplying embedded pictures.
 * Before each test, fake media durations and metadata for the river track are registered, then the
 * activity is launched, since the lookups read these shadows. The info tests long-click track 1
 * and follow the path from progress dialog to info dialog, timeout fallback or failure toast; the
 * art tests click a track and check what Glide puts in the album art view.
 */
package com.weldania.lguintanchachaofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPictureRetriever.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackInfoTest {
    private static final String RIVER = "http://127.0.0.1:8080/river.mp3";

    private final AppHost host = new AppHost();
    private AudioPlayerActivity activity;

    @Before
    public void start() {
        // Every media source reports a 180000 ms (three-minute) duration and zero preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowMediaMetadataRetriever.addMetadata(RIVER, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Wanderers");
        ShadowMediaMetadataRetriever.addMetadata(RIVER, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Outdoors");
        // No comment key is set, which is why the expected dialog text shows an empty Comment
        // line.
        ShadowMediaMetadataRetriever.addMetadata(RIVER, MediaMetadataRetriever.METADATA_KEY_GENRE, "Field recording");
        activity = host.launch().get();
    }

    private View trackView(int index) {
        return AppHost.trackView(activity, index);
    }

    /**
     * Reads the message from the standard message view of the dialog.
     */
    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void dialogTwoShowsTheLookedUpMetadata() {
        trackView(1).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();

        // Once the lookup answers, the progress dialog is removed, not just hidden, so the
        // activity has no dialog under that id.
        assertNull(shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_LOOKING_UP));
        Dialog dialog = shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_TRACK_INFO);
        assertTrue(dialog.isShowing());
        // Format: four metadata lines, a blank line, then the track's description.
        assertEquals("Artist: The Wanderers\nAlbum: Outdoors\nGenre: Field recording\nComment: \n\n"
                + "Water and birds by the river", message(dialog));
        assertTrue(activity.showingTrackInfo);
        dialog.dismiss();
        host.settle();
        assertFalse(activity.showingTrackInfo);
        // No fallback is left to show the dialog again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioPlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void slowLookupFallsBackAndItsLateAnswerDoesNothing() throws Exception {
        CountDownLatch slow = new CountDownLatch(1);
        // Blocks every looper whose thread is named track-info with a task waiting on the latch,
        // so the lookup queued after it cannot run until countDown.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("track-info".equals(looper.getThread().getName())) {
                new Handler(looper).post(() -> {
                    try {
                        slow.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
        trackView(1).performLongClick();
        // With the lookup held back, running the main looper through the full timeout makes the
        // activity show the dialog with empty metadata.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioPlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        Dialog dialog = shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_TRACK_INFO);
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \n\nWater and birds by the river", message(dialog));

        // Releasing the latch lets the stalled lookup finish; the activity's artist field and
        // dialog text stay empty, showing the late result is dropped.
        slow.countDown();
        host.settle();
        assertEquals("", activity.trackArtist);
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \n\nWater and birds by the river", message(dialog));
    }

    @Test
    public void failedLookupToastsAndShowsNoDialog() {
        // The exception is keyed by URI and an empty header map, matching how the data source is
        // set, so opening RIVER throws.
        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(RIVER, new java.util.HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        trackView(1).performLongClick();
        host.settle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_LOOKING_UP));
        // Running through the timeout confirms that no fallback dialog appears after a failure
        // either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioPlayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertFalse(activity.showingTrackInfo);
        assertNull(shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_TRACK_INFO));
    }

    @Test
    public void currentTracksArtShowsThroughGlide() throws Exception {
        // An 8×8 bitmap filled with 0xFFCC3300, stored as PNG (lossless, so quality 100 has no
        // effect) as RIVER's embedded picture.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFCC3300);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowPictureRetriever.PICTURES.put(RIVER, png.toByteArray());

        ImageView art = activity.findViewById(R.id.album_art);
        trackView(1).performClick();
        host.settle();
        // Glide decodes off the main thread, so this polls up to 200 times, 10 ms apart (about two
        // seconds), until the crossfade drawable appears.
        for (int i = 0; i < 200 && !(art.getDrawable() instanceof TransitionDrawable); i++) {
            Thread.sleep(10);
            host.settle();
        }
        // Layer 1 of the transition is the incoming image; its first pixel matching the fill
        // colour proves the picture came from PICTURES.
        Bitmap shown = ((GlideBitmapDrawable) ((TransitionDrawable) art.getDrawable()).getDrawable(1).getCurrent()).getBitmap();
        assertEquals(0xFFCC3300, shown.getPixel(0, 0));
        assertEquals(Bitmap.Config.ARGB_8888, shown.getConfig());

        // A track without art shows the placeholder.
        trackView(0).performClick();
        host.settle();
        // Track 0 has no registered picture, so the view is set from the no_art resource.
        assertEquals(R.drawable.no_art, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void glideReadsGlideConfigurationFromTheManifest() {
        // Parses the module entries in the application's manifest; exactly one, a
        // GlideConfiguration, must be declared.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
