package com.dorvarel.alan_walker.best_song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

    /**
     * Each test has a new application, but LocalBroadcastManager keeps its instance, and with it
     * the receivers of earlier tests, in a static field: a new host starts a new one.
     */
    Host() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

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

    /** Keeps the local broadcasts of the given actions as they arrive. */
    List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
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
