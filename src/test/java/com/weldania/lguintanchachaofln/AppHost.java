package com.weldania.lguintanchachaofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part, as Robolectric leaves it to its host: runs the services that the app starts
 * and binds, and the loopers, until the app is quiet. Used by the tests and by AppLauncher.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Class<? extends Service>> bound = new ArrayList<>();
    private int startId;

    /** Makes the given services answer bindService with their own binders. */
    @SafeVarargs
    AppHost(Class<? extends Service>... bindable) {
        for (Class<? extends Service> type : bindable) {
            Service service = controller(type).get();
            bound.add(type);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service.onBind(new Intent(app, type)));
        }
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

    /** Delivers the started services' intents without waiting for their work. */
    @SuppressWarnings("unchecked")
    boolean startServices() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                controller(type).withIntent(intent).startCommand(0, ++startId);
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
                    shadowOf(looper).idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                if (!bound.contains(entry.getKey()) && shadowOf(entry.getValue().get()).isStoppedBySelf()
                        && shadowOf(app).peekNextStartedService() == null) {
                    // A service that stopped itself with no work left is destroyed, as the system does.
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                    busy = true;
                }
            }
        }
    }

    /** The list item of the player screen's track at index, laid out as on a 1080x1920 screen. */
    static View trackView(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }
}
