package com.weldania.lguintanchachaofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The system's part, as Robolectric leaves it to its host: runs the services that the app starts
 * and binds, its AsyncTasks, the intents that come back to its single-top activity, and the
 * loopers, until the app is quiet. Used by the tests and by AppLauncher.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<Class<? extends Service>> bound = new ArrayList<>();
    private final Queue<Runnable> backgroundTasks = new ConcurrentLinkedQueue<>();
    private ActivityController<AudioPlayerActivity> activity;
    private int startId;

    /** Makes the app's bound services answer bindService with their own binders. */
    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
        newProcess();
        bindServices();
    }

    // Robolectric keeps the app's classes, and so their static state, from test to test: it
    // starts over here, as in a new process.
    private static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    private void bindServices() {
        for (Class<? extends Service> type : Arrays.<Class<? extends Service>>asList(AudioService.class, AudioCacheService.class)) {
            Service service = controller(type).get();
            bound.add(type);
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service.onBind(intent));
        }
    }

    /** Starts the launcher activity, as a user does, and runs the app until it is quiet. */
    ActivityController<AudioPlayerActivity> launch() {
        activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        settle();
        return activity;
    }

    /**
     * Closes the app and starts it again in what stands for a new process: the services are
     * destroyed and the app's static state starts over; its files and preferences stay.
     */
    ActivityController<AudioPlayerActivity> restart() {
        activity.pause().stop().destroy();
        settle();
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            destroy(type);
        }
        bound.clear();
        settle();
        newProcess();
        bindServices();
        return launch();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    private void destroy(Class<?> type) {
        services.remove(type).destroy();
    }

    /** Delivers the started services' intents without waiting for their work. */
    @SuppressWarnings("unchecked")
    boolean startServices() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (bound.contains(type) && intent.filterEquals(new Intent(app, type))) {
                    continue; // Robolectric lists bindService's intent among the started ones.
                }
                ServiceController<? extends Service> controller = controller(type);
                ShadowService shadow = shadowOf(controller.get());
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", -1);
                lastStartIds.put(type, ++startId);
                controller.withIntent(intent).startCommand(0, startId);
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == -1 && !bound.contains(type)) {
                    // stopSelf() while starting: the system destroys it, and drops its queued work.
                    destroy(type);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            started = true;
        }
        return started;
    }

    /** Runs services, worker threads and the main looper until nothing is left to do. */
    void settle() {
        boolean busy = true;
        while (busy) {
            busy = startServices();
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    if (ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) {
                        try {
                            looper.getThread().join();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    } else {
                        shadowOf(looper).idle();
                    }
                }
            }
            for (Runnable task; (task = backgroundTasks.poll()) != null; busy = true) {
                task.run();
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
                // The launcher activity is single-top: an intent for it comes to the one running.
                activity.newIntent(started);
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                ShadowService shadow = shadowOf(entry.getValue().get());
                if (!bound.contains(entry.getKey()) && shadow.isStoppedBySelf()
                        && lastStartIds.get(entry.getKey()).equals(shadow.getStopSelfId())) {
                    // A service that stopped itself with no work left is destroyed, as the system does.
                    destroy(entry.getKey());
                    busy = true;
                }
            }
        }
    }

    /** The list item of the player screen's track at index, laid out as on a 1080x1920 screen. */
    static View trackView(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }
}
