/*
 * Tests make an AppHost before the activity, then call pump or await to run what the app starts,
 * and close at the end. The constructor walks the services the package declares, creates each one
 * that is not an IntentService and registers its binder for the three bind actions, so a screen's
 * bindService reaches that same instance. pump idles the main looper and forwards each started
 * intent either to a controller, created on first use and reused after, or to others. await
 * repeats pump until its condition holds or ten seconds pass.
 */
package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part in running the app's services under Robolectric: one instance of each
 * service, bindService reaches the bound ones, and each started intent goes to its service.
 */
class AppHost {
    /**
     * Package prefix; pump treats a started intent as the app's own when its class name starts
     * with it.
     */
    static final String P = "com.mivorio.dev872461.app1074912.";

    /** The actions the screens bind their services with. */
    private static final String[] BIND_ACTIONS = {P + "audio.action.START", P + "audio.action.PLAY", P + "AudioCache.action.START"};

    final Application app = RuntimeEnvironment.getApplication();
    /** Started intents for other apps' components. */
    final List<Intent> others = new ArrayList<>();
    /**
     * One controller per service class, created once by controller(), so start, service and
     * binding all reach the same instance.
     */
    private final Map<Class<?>, ServiceController<?>> controllers = new HashMap<>();
    /**
     * Rises with each start, so the first onStartCommand gets id 1, the next 2.
     */
    private int startId;

    AppHost() {
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Class<? extends Service> cls = Class.forName(info.name).asSubclass(Service.class);
                // IntentServices get no binding here; they are created only when pump starts them.
                if (!IntentService.class.isAssignableFrom(cls)) {
                    IBinder binder = controller(cls, new Intent(app, cls)).get().onBind(new Intent(app, cls));
                    // A null binder registers no action; any other is registered for all three
                    // actions with its class as component.
                    for (String action : binder != null ? BIND_ACTIONS : new String[0]) {
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                                new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Class<T> cls, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) controllers.get(cls);
        if (null == controller) {
            // create() runs onCreate once; later starts only deliver intents to the running
            // service.
            controller = Robolectric.buildService(cls, intent).create();
            controllers.put(cls, controller);
        }
        return controller;
    }

    <T extends Service> T start(Class<T> cls, Intent intent) {
        return controller(cls, intent).withIntent(intent).startCommand(0, ++startId).get();
    }

    /** The running instance of a service. */
    <T extends Service> T service(Class<T> cls) {
        return controller(cls, new Intent(app, cls)).get();
    }

    /** Runs the main looper and hands every started intent to its service. */
    void pump() {
        // The looper is idled before the loop and after each start, so work a start posts to the
        // main thread, including further startService calls, is handled in the same pump.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while (null != (next = shadowOf(app).getNextStartedService())) {
            Class<?> cls = null;
            try {
                // An intent with no component, or naming a class that can't be loaded, ends up in
                // others.
                cls = null != next.getComponent() ? Class.forName(next.getComponent().getClassName()) : null;
            } catch (ClassNotFoundException e) {
                // not one of ours
            }
            if (null != cls && cls.getName().startsWith(P)) {
                start(cls.asSubclass(Service.class), next);
            } else {
                others.add(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds; the services' worker threads run meanwhile. */
    void await(BooleanSupplier condition) {
        // Ten seconds from now, checked after each pump; sleeping 10 ms between rounds lets the
        // worker threads progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out: " + this);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void close() {
        // Destroys every service created through controller().
        for (ServiceController<?> controller : controllers.values()) {
            controller.destroy();
        }
    }
}
