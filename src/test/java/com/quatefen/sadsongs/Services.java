/*
 * Keeps one ServiceController per service class in creation order, made on first use by get and
 * shared by binding, starting and destroying. A test builds a Services first, which resets static
 * state, makes bound services bindable before an activity binds them, and then waits with
 * runUntil, which alternates main-looper runs with delivering recorded starts. idle tells when the
 * intent services have drained their queues, and destroyAll ends the services in reverse order of
 * creation.
 */
package com.quatefen.sadsongs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for started and bound services, which Robolectric only records: creates
 * each service once, hands it each intent that was started for it, and hands its binder to the
 * connections that bind it.
 */
final class Services {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The LinkedHashMap keeps the creation order that destroyAll walks backwards.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> created = new LinkedHashMap<>();
    /**
     * Class names of bindable services, used to tell a recorded bind from a real start.
     */
    private final java.util.Set<String> bound = new java.util.HashSet<>();
    /**
     * Each delivered start gets the next id, counted across all services and starting at 1.
     */
    private int startId;

    /**
     * Robolectric gives each test a new application but keeps the classes' static state; a new
     * process starts without the support library's local receivers, registered caches or
     * current playlist.
     */
    Services() {
        try {
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager
                    .class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            // A static field is set with a null instance; the support library's getInstance then
            // builds a new manager with no receivers.
            broadcasts.set(null, null);
            java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audioplayer_1591322494_8bed49e913_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = created.get(type);
        if (controller == null) {
            // create() runs the service's onCreate once per class, until destroyAll clears the
            // map.
            controller = Robolectric.buildService(type).create();
            created.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Creates the service and has a bindService of it connect to its binder.
     */
    <T extends Service> T bindable(Class<T> type) {
        T service = get(type);
        // The binder comes from calling onBind directly with a plain intent naming the class.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        bound.add(type.getName());
        return service;
    }

    /**
     * Hands each recorded start to its service; returns whether there was one. Robolectric
     * records a bind as a start too: an intent without an action for a bound service is one.
     */
    boolean startRecorded() throws ClassNotFoundException {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // An actionless intent for a bindable service is taken as the bind's record and
            // skipped, so a real start of such a service has to carry an action.
            if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) {
                continue;
            }
            // The class is loaded by the component's name and get creates the service on its first
            // start; onStartCommand runs on this thread, and an IntentService passes the intent on
            // to its own looper, which idle checks.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            get(type).onStartCommand(intent, 0, ++startId);
            started = true;
        }
        return started;
    }

    /**
     * Runs the main looper and the recorded starts until the condition holds; false where it
     * still doesn't after the timeout.
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = startRecorded();
            // True is only returned on a pass that started nothing, so the condition is judged
            // after every start it could depend on has been handed on.
            if (!started && condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so a zero timeout still gets at least one pass.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // After a start the loop goes round at once to pick up new work; otherwise the pause
            // gives background threads, such as downloads and intent service handlers, time to
            // run.
            if (!started) {
                Thread.sleep(10);
            }
        }
    }

    /**
     * Whether no intent service is handling or holding an intent.
     */
    boolean idle() {
        try {
            java.lang.reflect.Field looper =
                    android.app.IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            for (ServiceController<? extends Service> controller : created.values()) {
                // mServiceLooper is the looper each IntentService handles its intents on; one that
                // isn't idle still has queued messages.
                if (controller.get() instanceof android.app.IntentService
                        && !shadowOf((Looper) looper.get(controller.get())).isIdle()) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Destroys the services, last created first, and hands on the starts that they make then.
     */
    void destroyAll() throws Exception {
        // Copied to an array so it can be walked backwards, destroying the last created service
        // first.
        Object[] controllers = created.values().toArray();
        for (int i = controllers.length - 1; i >= 0; i--) {
            ((ServiceController<?>) controllers[i]).destroy();
        }
        // Cleared so that later calls to get create fresh services.
        created.clear();
    }
}
