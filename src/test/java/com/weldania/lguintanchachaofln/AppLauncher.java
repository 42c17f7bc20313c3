package com.weldania.lguintanchachaofln;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, its host here: the manifest's launcher activity, run by AppHost,
 * taps the views whose texts -Dclick lists (comma-separated; "long:" before a text long-presses
 * it; "@restart" closes the app and starts it again), as a user would, and saves the screen, with the dialog on top of it, as a PNG
 * (-Dscreen=path, default target/screen.png).
 * Run it with: mvn -q test -Dtest=AppLauncher [-Dclick="River Walk,long:River Walk"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPictureRetriever.class)
public class AppLauncher {
    private static final int[] ART_COLOURS = {0xFFE65100, 0xFF00838F, 0xFF6A1B9A};

    @Test
    public void launch() throws Exception {
        // What a device's media framework would know of each source: a three minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // ... and the tags and picture that it would read from each track.
        String[] files = org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_files);
        for (int i = 0; i < files.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local Artist");
            ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Local Recordings");
            ShadowMediaMetadataRetriever.addMetadata(files[i], MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
            Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            picture.eraseColor(ART_COLOURS[i % ART_COLOURS.length]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            ShadowPictureRetriever.PICTURES.put(files[i], png.toByteArray());
        }
        AppHost host = new AppHost();
        Activity activity = host.launch().visible().get();

        View screen = activity.getWindow().getDecorView();
        for (String label : System.getProperty("click", "").split(",")) {
            if (label.trim().equals("@restart")) {
                activity = host.restart().visible().get();
                screen = activity.getWindow().getDecorView();
                continue;
            }
            boolean longPress = label.trim().startsWith("long:");
            label = label.trim().replaceFirst("^long:", "");
            if (!label.isEmpty()) {
                layout(screen);
                View view = find(screen, label, longPress);
                if (view == null) {
                    throw new AssertionError("Nothing to tap on the screen reads " + label);
                }
                if (longPress) {
                    view.performLongClick();
                } else {
                    view.performClick();
                }
                host.settle();
            }
        }
        // Glide decodes on its own threads, then fades the picture in from the first frame on.
        Thread.sleep(500);
        host.settle();
        layout(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            int width = screen.getWidth() * 9 / 10;
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
            window.layout(0, 0, width, window.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - width) / 2f, (screen.getHeight() - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void layout(View screen) {
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
    }

    // The view that a tap on the text reaches: the text's view or the nearest one above it that
    // takes the tap.
    private static View find(View view, String text, boolean longPress) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            for (View target = view; target != null;
                    target = (target.getParent() instanceof View) ? (View) target.getParent() : null) {
                if (longPress ? target.isLongClickable() : target.isClickable()) {
                    return target;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, longPress);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
