package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a file server on 127.0.0.1, a recorder of local broadcasts, and the system's part
 * in starting services (each started intent goes to its service, one instance per class).
 * Paths: /missing* answers 404, /page* is text/html, /slow* stops after 1000 of its 3000 bytes
 * until released; the rest are 3000 bytes of audio/mpeg.
 */
final class CacheTestSupport {
    static final String P = "com.mivorio.dev872461.app1074912.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    final List<Intent> others = new ArrayList<>();
    final Semaphore slowStarted = new Semaphore(0);
    final Semaphore slowRelease = new Semaphore(0);
    volatile String lastAccept;
    private final HttpServer server;
    private final Map<Class<?>, ServiceController<?>> controllers = new HashMap<>();
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    CacheTestSupport(String... actions) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        if (path.startsWith("/missing")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
            path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        byte[] body = new byte[3000];
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, 1000);
            out.flush();
            if (path.startsWith("/slow")) {
                slowStarted.release();
                slowRelease.tryAcquire(10, TimeUnit.SECONDS);
            }
            out.write(body, 1000, 2000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> cls, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) controllers.get(cls);
        if (null == controller) {
            controller = Robolectric.buildService(cls, intent).create();
            controllers.put(cls, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Runs the main looper and hands every started intent to its service. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while (null != (next = shadowOf(app).getNextStartedService())) {
            Class<?> cls = null;
            try {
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

    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; received " + received);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a broadcast with this action and FROM_URI (any when null) and returns it. */
    Intent await(String action, String fromUri) {
        await(() -> null != find(action, fromUri));
        return find(action, fromUri);
    }

    Intent find(String action, String fromUri) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action)
                && (null == fromUri || fromUri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    int count(String action) {
        int n = 0;
        for (Intent intent : received) {
            n += intent.getAction().equals(action) ? 1 : 0;
        }
        return n;
    }

    void waitFor(Semaphore semaphore) throws InterruptedException {
        if (!semaphore.tryAcquire(10, TimeUnit.SECONDS)) {
            fail("timed out");
        }
    }

    void close() {
        slowRelease.release(10);
        for (ServiceController<?> controller : controllers.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }
}
