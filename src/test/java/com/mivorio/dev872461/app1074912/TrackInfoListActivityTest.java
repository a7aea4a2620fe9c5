/*
 * Runs every test against both Audio628967 and Audio628970, each paired with its PlaylistManager's
 * static setCurrentPlaylist. This lets a test clear the playlist the screen shows or set one in
 * advance. A local HttpServer serves statusPage at /7.html and counts the requests, acting as a
 * stream's status page. The tests cover saving and reloading the list, showing an asset's tags,
 * showing a stream's figures, and the toast for an asset or a status page that fails, where a
 * failed URL is not fetched a second time.
 */
package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of Audio628967 and Audio628970, whose code is the same but for their own parts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoListActivityTest {
    /**
     * Naming each run by its first parameter labels it with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { Audio628967.class, (Consumer<Playlist>) Audio628967_PlaylistManager::setCurrentPlaylist },
                { Audio628970.class, (Consumer<Playlist>) Audio628970_PlaylistManager::setCurrentPlaylist } });
    }

    private final Class<? extends TrackInfoListActivity> screen;
    private final Consumer<Playlist> setManagerPlaylist;
    private AppHost host;
    private HttpServer server;
    /**
     * Counting the requests lets a test prove that a failed status page is fetched only once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Each stream test sets this value before the screen starts, and the handler reads it per
     * request.
     */
    private String statusPage;

    public TrackInfoListActivityTest(Class<? extends TrackInfoListActivity> screen, Consumer<Playlist> setManagerPlaylist) {
        this.screen = screen;
        this.setManagerPlaylist = setManagerPlaylist;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The manager holds its playlist statically, so clearing it stops one test's playlist from
        // leaking into the next.
        setManagerPlaylist.accept(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response stream also ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.close();
        DataSource.reset();
    }

    private TrackInfoListActivity start() {
        TrackInfoListActivity activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list fills after setup returns, so the helper waits for at least one row.
        host.await(() -> list.getAdapter().getItemCount() > 0);
        return activity;
    }

    /** Chooses Track info in a row's menu and waits for the details dialog or the error toast. */
    private void trackInfo(TrackInfoListActivity activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, row);
        // The toast is reset and detailsReady cleared so that a toast or flag left from an earlier
        // request cannot end this wait.
        ShadowToast.reset();
        activity.detailsReady = false;
        // The first item of the track menu is taken as Track info.
        assertTrue(activity.onContextItemSelected(menu.getItem(0)));
        host.await(() -> activity.detailsReady || ShadowToast.getLatestToast() != null);
        // Idling runs the work still posted to the main thread, so the dialog's views hold their
        // final text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as an empty string, so an absent field shows as empty in the joined
        // checks.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private String streamUrl() {
        // Nothing is served at /stream. The test expects the status to be fetched from /7.html on
        // the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void playlistWith(String source, String title, String type) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The name has the same form as the screen's own list, and the result becomes the
        // manager's current playlist before start().
        expander.name = screen.getSimpleName() + "/playlist";
        setManagerPlaylist.accept(expander.expand(new String[] { source }, new String[] { title },
                new String[] { "" }, new String[] { type }).build());
    }

    @Test
    public void listIsExpandedThenLoadedFreshOnTheNextStart() {
        ActivityController<? extends TrackInfoListActivity> first = Robolectric.buildActivity(screen).setup();
        RecyclerView list = (RecyclerView) first.get().findViewById(R.id.recycler);
        // With no playlist set, the first start expands its own list to four rows and saves it
        // under the screen's name.
        host.await(() -> list.getAdapter().getItemCount() == 4);
        File saved = new File(host.app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
        host.await(saved::exists);
        first.pause().stop().destroy();

        // Clearing the manager makes the second start read the saved file, and the test expects
        // FRESH in the screen's STATUS preference.
        setManagerPlaylist.accept(null);
        TrackInfoListActivity second = start();
        assertEquals(4, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("FRESH", host.app.getSharedPreferences(
                "com.mivorio.dev872461.app1074912." + screen.getSimpleName() + ".PlaylistManager", 0).getString("STATUS", ""));
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsTags() throws Exception {
        // Assets are told apart by their offset, so the tags are keyed on the same DataSource the
        // retriever will see for a.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(screen.getSimpleName() + "/a.wav")) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        TrackInfoListActivity activity = start();
        trackInfo(activity, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        // The title comes from the list entry and the artist and year from the tags. The album has
        // no tag, so it stays hidden, and the description shows the file name.
        assertEquals("Tone A|Ann||1999|a.wav", shown(R.id.title_text) + "|" + shown(R.id.artist_text) + "|"
                + shown(R.id.album_text) + "|" + shown(R.id.year_text) + "|" + shown(R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedEndsInAToastAndClosesTheWait() {
        playlistWith("nothere.wav", "Missing", "asset");
        TrackInfoListActivity activity = start();
        trackInfo(activity, 0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After the toast, the latest dialog must not be left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusFigures() {
        // Five figures must appear in the shoutcast text, and the last field becomes the song
        // line.
        statusPage = "<html><body>12,1,40,100,9,128,Song</body></html>";
        playlistWith(streamUrl(), "Radio", "stream");
        TrackInfoListActivity activity = start();
        trackInfo(activity, 0);
        String newline = System.getProperty("line.separator");
        // The title is joined to the song by a blank line, using the platform's line separator.
        assertEquals("Radio" + newline + newline + "Song", shown(R.id.title_text));
        String figures = shown(R.id.shoutcast_text);
        assertTrue(figures, figures.contains("12") && figures.contains("9") && figures.contains("40")
                && figures.contains("100") && figures.contains("128"));
        assertEquals(streamUrl(), shown(R.id.description_text));
    }

    @Test
    public void aFailingStatusUrlEndsInAToastAndIsNotAskedAgain() {
        // A page without the expected figures makes the status load fail.
        statusPage = "<html><body><h1>Welcome</h1></body></html>";
        playlistWith(streamUrl(), "Radio", "stream");
        TrackInfoListActivity activity = start();
        trackInfo(activity, 0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // loadError keeps the URL that failed.
        assertEquals(streamUrl(), activity.loadError);

        // A second request fetches nothing new, so it shows only the entry's title and hides the
        // shoutcast figures.
        trackInfo(activity, 0);
        assertEquals(1, statusRequests.get());
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals("", shown(R.id.shoutcast_text));
    }
}
