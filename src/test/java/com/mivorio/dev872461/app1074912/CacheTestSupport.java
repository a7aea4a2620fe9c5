/*
 * Test fixture that starts a JDK HttpServer on a free loopback port and registers a
 * local-broadcast recorder for the actions it is given; tests point services at url(path), then
 * inspect or wait on the recorded intents. The handler records each Accept header, counts /7.html
 * requests, and writes every 3000-byte body in two parts. Between the parts, a /slow path signals
 * slowStarted and parks on slowRelease, so tests can act while a download is half done. close
 * frees parked handlers before it stops the server.
 */
package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: a file server on 127.0.0.1 and a recorder of local broadcasts, on the AppHost
 * that runs the services.
 * Paths: /missing* answers 404, /page* is text/html, /slow* stops after 1000 of its 3000 bytes
 * until released, /7.html is statusPage when set; the rest are 3000 bytes of audio/mpeg.
 */
final class CacheTestSupport extends AppHost {
    final List<Intent> received = new ArrayList<>();
    /**
     * Gets one permit for each /slow request once its first 1000 bytes are flushed.
     */
    final Semaphore slowStarted = new Semaphore(0);
    /**
     * Each permit lets one parked /slow response write its remaining 2000 bytes.
     */
    final Semaphore slowRelease = new Semaphore(0);
    /**
     * These volatile fields are written by server pool threads and read by the test thread, or the
     * reverse for statusPage.
     */
    volatile String lastAccept;
    volatile String statusPage;
    /**
     * Counts every /7.html request, whether or not statusPage is set.
     */
    final AtomicInteger statusRequests = new AtomicInteger();
    private final HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    CacheTestSupport(String... actions) throws IOException {
        // Reports external storage as mounted to code under test that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 means the
        // default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool keeps a parked /slow handler from holding up the requests behind it.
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
        // Recorded before any routing, so even a 404 request updates it.
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        // When statusPage is null, /7.html falls through to the rules below and is served as 3000
        // bytes of audio/mpeg.
        if (path.equals("/7.html")) {
            statusRequests.incrementAndGet();
            if (null != statusPage) {
                byte[] page = statusPage.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
                return;
            }
        }
        if (path.startsWith("/missing")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
            path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The body is all zero bytes, and its full 3000-byte length is declared before any of it
        // is written.
        byte[] body = new byte[3000];
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first 1000 bytes are flushed so the client can read part of the body before a
            // /slow path parks.
            out.write(body, 0, 1000);
            out.flush();
            if (path.startsWith("/slow")) {
                slowStarted.release();
                // Waits at most 10 s; if no permit arrives, the result is ignored and the response
                // completes anyway.
                slowRelease.tryAcquire(10, TimeUnit.SECONDS);
            }
            out.write(body, 1000, 2000);
        } catch (InterruptedException e) {
            // Wrapped because the handler may throw only IOException.
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return "received " + received;
    }

    /** Waits for a broadcast with this action and FROM_URI (any when null) and returns it. */
    Intent await(String action, String fromUri) {
        // Waits until a match exists, then looks it up again to return the earliest one.
        await(() -> null != find(action, fromUri));
        return find(action, fromUri);
    }

    /**
     * Scans in arrival order and returns the first match; a null fromUri matches any URI.
     */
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
        // Fails the test rather than blocking for good when the server never signals.
        if (!semaphore.tryAcquire(10, TimeUnit.SECONDS)) {
            fail("timed out");
        }
    }

    void close() {
        // Up to ten handlers parked on slowRelease are freed so they can finish before the server
        // stops.
        slowRelease.release(10);
        super.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }
}
