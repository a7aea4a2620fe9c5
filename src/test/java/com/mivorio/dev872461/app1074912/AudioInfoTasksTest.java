/*
 * Robolectric tests of the background info tasks and of TimeFormat. MetadataTask reads a stream
 * host's status line, LocalInfoTask and AssetInfoTask read media tags, and TimeFormat formats
 * minutes and seconds. run executes a task and blocks up to 20 seconds for its result. It then
 * idles the main looper so that the callback has run before the assertions. Only the MetadataTask
 * tests start the HTTP server, so tearDown stops it only when it exists.
 */
package com.mivorio.dev872461.app1074912;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioInfoTasksTest {
    private HttpServer server;
    private String page;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream host whose /7.html serves `page`; returns the stream's url. */
    private String startStream() throws Exception {
        // Port 0 lets the OS pick a free port. Nothing serves /stream itself, so a test passes
        // only if the task turns the stream URL into a request for /7.html on the same host and
        // port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // page is read at each request, so a test sets it before running the task.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static void run(BaseAsyncTask task, Object param) throws Exception {
        task.execute(param);
        // The timeout makes a hung task fail the test after 20 seconds instead of blocking
        // forever.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReadsTheStatusLineOfTheStreamHost() throws Exception {
        // Fields in order: current listeners, status, peak, maximum, unique, bitrate, then the
        // title. The title keeps its own comma, so everything after the sixth comma must be taken
        // as the title.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>";
        List<Object> results = new ArrayList<>();
        run(new MetadataTask((task, result) -> results.add(result)), startStream());

        LoadedItem item = (LoadedItem) results.get(0);
        assertEquals(12, item.currentListeners);
        assertEquals(1, item.streamStatus);
        assertEquals(40, item.peakListeners);
        assertEquals(100, item.maxListeners);
        assertEquals(9, item.uniqueListeners);
        assertEquals(128, item.bitrate);
        assertEquals("Artist - Song, Part 2", item.getSongTitle());
    }

    @Test
    public void metadataTaskTellsAPageThatIsNotAStatusLineFromAnUnreachableHost() throws Exception {
        List<Integer> errors = new ArrayList<>();
        BaseAsyncTask.Callback callback = (task, result) -> {
            // On failure the result is null and the reason is read back through getError.
            assertEquals(null, result);
            errors.add(((MetadataTask) task).getError());
        };
        page = "<html><body><h1>Welcome</h1></body></html>";
        run(new MetadataTask(callback), startStream());

        int closedPort;
        // The socket is opened and closed again only to get a loopback port that nothing is
        // listening on.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        run(new MetadataTask(callback), "http://127.0.0.1:" + closedPort + "/stream");

        // -3 is expected for the HTML page that has no status line, and -1 for the host that can't
        // be reached.
        assertEquals(List.of(-3, -1), errors);
    }

    @Test
    public void infoTasksReadTheTagsOfAFileAndOfAnAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        File file = File.createTempFile("asset", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[64]);
        boolean[] closed = {false};
        // close() is recorded, not run: Robolectric can't close a descriptor on JDK 17 without --add-opens.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        List<Object> results = new ArrayList<>();
        run(new LocalInfoTask((task, result) -> results.add(result)), "/music/a.mp3");
        run(new AssetInfoTask((task, result) -> results.add(result)), afd);

        TrackInfo local = (TrackInfo) results.get(0);
        assertEquals("Ann First 1999", local.artist + " " + local.album + " " + local.year);
        TrackInfo fromAsset = (TrackInfo) results.get(1);
        // Album is null because the asset has no album tag. closed[0] being true shows that
        // AssetInfoTask closes the descriptor.
        assertEquals("Bo null 2001", fromAsset.artist + " " + fromAsset.album + " " + fromAsset.year);
        assertTrue(closed[0]);
    }

    @Test
    public void timeFormatShowsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65,999 ms gives 1:05, so seconds are truncated, not rounded; 3,601,000 ms gives 60:01,
        // so minutes are not folded into hours.
        assertEquals("1:05", TimeFormat.format(65_999));
        assertEquals("60:01", TimeFormat.format(3_601_000));
    }
}
