/*
 * Checks that Playlist.PlaylistExpander replaces each entry of type playlist with the tracks that
 * entry's file lists. One file is a PLS read over HTTP from a local server and the other is an M3U
 * written to the app's files directory. A source that cannot be read makes build() return null. A
 * JDK HttpServer is started on a free port before each test and stopped after it.
 */
package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How an expander reads the playlist files that a screen's arrays list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            // The body is built when a request arrives, so it uses the base that is set once the
            // server has started.
            byte[] body = ("[playlist]\nFile1=" + base + "/live\nTitle1=Live\nLength1=-1\n"
                    + "File2=" + base + "/song.mp3\nLength2=180\nNumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Setting base after start() is enough because no request reaches the handler until a test
        // runs.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void playlistFilesFromHttpAndFilesAreReplacedByTheirTracks() throws Exception {
        // The single EXTINF line gives the local track its title, "Local song".
        File m3u = new File(app.getFilesDir(), "local.m3u");
        try (FileOutputStream out = new FileOutputStream(m3u)) {
            out.write("#EXTM3U\n#EXTINF:5,Local song\n/sdcard/Music/a.mp3\n\n".getBytes(StandardCharsets.UTF_8));
        }
        // The arrays run in parallel as sources, titles, descriptions and types, and the type
        // matches in either case. Each expanded track keeps its entry's description, while its
        // title comes from the playlist file and not from the array.
        Playlist playlist = new Playlist.PlaylistExpander("Audio628974/playlist", "Radio").expand(
                new String[] {base + "/radio.pls", m3u.getPath()}, new String[] {"Radio", "Local"},
                new String[] {"From the web", "From a file"}, new String[] {"playlist", "PLAYLIST"}).build();

        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.title + " " + item.trackType + " " + item.description);
        }
        // The PLS tracks come before the M3U track, so expansion keeps the order of the sources.
        // The untitled PLS entry is titled with its file name.
        assertEquals("[Live STREAM From the web, song.mp3 WEB From the web, Local song FILE From a file]", tracks.toString());
        // Index 1 is the second PLS entry, and its source is the URL exactly as listed.
        assertEquals(base + "/song.mp3", playlist.getSource(1));
    }

    @Test
    public void anUnreadablePlaylistFileFailsTheExpansion() {
        // One array serves as both the titles and the descriptions.
        String[] one = {""};
        String[] type = {"playlist"};
        // The server has no context for /missing.pls, so the request gets a 404, and the whole
        // build yields null rather than a partial playlist.
        assertNull(new Playlist.PlaylistExpander("Audio628974/playlist", "Radio")
                .expand(new String[] {base + "/missing.pls"}, one, one, type).build());
        // This expander is built from the app with its name set afterwards. A relative path to a
        // file that does not exist also fails the build.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio628974/playlist";
        assertNull(expander.expand(new String[] {"missing.m3u"}, one, one, type).build());
    }
}
