package com.mivorio.dev459376.app683979;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which only records startService and bindService: runs each started service,
 * hands the bound services' binders back, stops services that stop themselves, and idles the main looper so
 * broadcasts and posted work arrive.
 */
public final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Start ids per service, counted from 1. A service whose stopSelf id equals its last start id
     * has stopped itself and is destroyed.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();

    public Host() {
        // Binders are registered up front for the intents the app binds with, so bindService hands
        // back the same instance service() returns.
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        bindable(AudioService.class, "com.mivorio.dev459376.app683979.audio.action.START", "com.mivorio.dev459376.app683979.audio.action.PLAY");
    }

    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /** The running instance of a service, created when there is none */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** Runs what is pending: the started services and the main looper's work, until neither has any */
    public void idle() {
        boolean moved = true;
        while (moved) {
            moved = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                moved = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates a copy of the names because destroy removes entries from the map.
            for (String name : services.keySet().toArray(new String[0])) {
                ShadowService shadow = shadowOf(services.get(name));
                if (lastStartIds.containsKey(name) && shadow.getStopSelfId() == lastStartIds.get(name)) {
                    destroy(name);
                }
            }
            // Looper work may have started more services, so go round again.
            moved |= shadowOf(app).peekNextStartedService() != null;
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service;
        try {
            service = service(Class.forName(name).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int startId = lastStartIds.containsKey(name) ? lastStartIds.get(name) + 1 : 1;
        lastStartIds.put(name, startId);
        ShadowService shadow = shadowOf(service);
        // selfStopped is reset so a stopSelf from an earlier start is not counted again. A
        // stopSelf() without an id during this start leaves the stop id unchanged and destroys the
        // service.
        int stoppedBefore = shadow.getStopSelfId();
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        service.onStartCommand(intent, 0, startId);
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stoppedBefore) {
            destroy(name);
        }
    }

    private void destroy(String name) {
        services.remove(name).onDestroy();
        lastStartIds.remove(name);
    }

    /**
     * Idles until the condition holds, letting the services' and tasks' own threads run; fails after 10 s.
     * Idles once more a little later, for what another thread was still posting when the condition came true.
     */
    public void waitUntil(BooleanSupplier condition) {
        // A held condition is followed by 50 ms of sleep and one more idle, so work another thread
        // posts just after still arrives.
        long end = System.currentTimeMillis() + 10000;
        boolean held = false;
        while (!held) {
            idle();
            held = condition.getAsBoolean();
            if (!held && System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(held ? 50 : 10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }
}
