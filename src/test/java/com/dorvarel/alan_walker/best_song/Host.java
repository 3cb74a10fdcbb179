package com.dorvarel.alan_walker.best_song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: it runs each service the app starts, one
 * instance per class as Android keeps them, hands bindService AudioCacheService's own binder, and
 * waits for the services' worker threads.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Class<T> type) {
        return (ServiceController<T>)services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    <T extends Service> T service(Class<T> type) {
        return controller(type).get();
    }

    /** Creates AudioCacheService and hands its binder to whoever binds it. */
    AudioCacheService bindCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Runs one intent in its service. */
    @SuppressWarnings("unchecked")
    void run(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
        controller(type).withIntent(intent).startCommand(0, ++startId);
    }

    /** Idles the worker loopers, then the main one, once. */
    void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs every started service and waits, until nothing more is started. */
    void settle() throws ClassNotFoundException {
        for (int round = 0; round < 3; round++) {
            idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; round = 0) {
                run(intent);
                idle();
            }
        }
    }

    /** Settles until the condition holds, for work on threads of the app's own. */
    void settleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(10);
        }
    }
}
