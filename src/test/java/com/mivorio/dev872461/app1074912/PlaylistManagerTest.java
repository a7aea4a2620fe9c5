/*
 * Runs the same tests against four screen-specific playlist manager IntentServices; each Manager
 * row binds a service class and its static accessors by method reference. Each test builds intents
 * with the screen's own action prefix and the shared EXTRA names, runs them synchronously through
 * handleIntent, and idles the main looper. It then checks broadcasts, recorded as "SUFFIX" or
 * "SUFFIX:STATUS", along with the manager's current playlist and status. Some tests also create an
 * AudioService to check that it holds the very same Playlist object. The cancel tests call
 * onHandleIntent by reflection, on a separate thread or directly, so that CANCEL arrives during or
 * before an expansion.
 */
package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Each manager's jobs, started by intent as its screen starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this one prefix across all screens, while action and broadcast names carry
     * the screen's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev872461.app1074912.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * One day in milliseconds: 24 × 3600 × 1000.
     */
    private static final long DAY = 86400000L;

    /** One manager and its own static members. */
    static class Manager {
        final String screen;
        final Class<? extends IntentService> type;
        /**
         * Getter and setter of the manager's static current playlist, used to seed it and to read
         * it back.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the status the manager keeps for the given context; one screen's reader has a
         * different method name but fills the same slot.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * True while the manager is running an expansion.
         */
        final Predicate<ContextWrapper> expanding;

        Manager(String screen, Class<? extends IntentService> type, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> expanding) {
            this.screen = screen;
            this.type = type;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.expanding = expanding;
        }

        @Override
        public String toString() {
            return screen;
        }
    }

    /**
     * "{0}" names each run after Manager.toString, which is the screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {new Manager("Audio628967", Audio628967_PlaylistManager.class, Audio628967_PlaylistManager::getCurrentPlaylist,
                        Audio628967_PlaylistManager::setCurrentPlaylist, Audio628967_PlaylistManager::readStatus,
                        Audio628967_PlaylistManager::isExpanding)},
                {new Manager("Audio628970", Audio628970_PlaylistManager.class, Audio628970_PlaylistManager::getCurrentPlaylist,
                        Audio628970_PlaylistManager::setCurrentPlaylist, Audio628970_PlaylistManager::loadStatus,
                        Audio628970_PlaylistManager::isExpanding)},
                {new Manager("Audio628974", Audio628974_PlaylistManager.class, Audio628974_PlaylistManager::getCurrentPlaylist,
                        Audio628974_PlaylistManager::setCurrentPlaylist, Audio628974_PlaylistManager::readStatus,
                        Audio628974_PlaylistManager::isExpanding)},
                {new Manager("Audio628977", Audio628977_PlaylistManager.class, Audio628977_PlaylistManager::getCurrentPlaylist,
                        Audio628977_PlaylistManager::setCurrentPlaylist, Audio628977_PlaylistManager::readStatus,
                        Audio628977_PlaylistManager::isExpanding)},
        });
    }

    private final Manager m;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, an ERROR broadcast with STATUS "ERROR_SAVING" is recorded as
            // "ERROR:ERROR_SAVING", and a broadcast without a status is recorded as its bare
            // suffix.
            events.add(intent.getAction().replaceFirst(".*broadcast\\.", "") + (status != null ? ":" + status : ""));
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(Manager m) {
        this.m = m;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // These five broadcasts cover every event the tests assert on.
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadGivesAFreshSavedPlaylistToTheScreenAndThePlayer() throws Exception {
        // The saved playlist holds one asset track, a.wav, titled Tone A.
        Playlist saved = seed(app).expand(new String[] {"a.wav"}, new String[] {"Tone A"}, new String[] {""},
                new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        // The player starts with a different, empty playlist, so the assertSame below shows that
        // the load replaced it.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(seed(app).build());

        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), events);
        assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("a.wav", m.current.get().getSource(0));
        assertSame(m.current.get(), player.get().getPlaylist());
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        player.destroy();

        // The second LOAD names a file that does not exist, so it adds a second event with the
        // NOT_FOUND status.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", events.get(1));
    }

    @Test
    public void loadChecksTheSaveTimeAndTheFormat() throws Exception {
        // Trace: a save 25 hours old with the default max age is STALE; the same save with max age
        // 0 loads; a save one hour in the future with max age DAY is STALE; truncated JSON is
        // ERROR_LOADING.
        saveAt(System.currentTimeMillis() - DAY - 3600000L);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        saveAt(System.currentTimeMillis() + 3600000L);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        // Overwrites the file with JSON that is cut off inside the playlist array.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE))) {
            out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
        }
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING"), events);
    }

    @Test
    public void expandBuildsTheScreensPlaylistAndSavesIt() throws Exception {
        // An empty, named playlist is made current so that EXPAND has a playlist to fill.
        m.setCurrent.accept(seed(app).build());
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(seed(app).build());

        // With SAVE_AFTER_EXPANDING set, EXPANDED is followed by SAVED, and the file holds the
        // expanded playlist.
        run(expandIntent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        Playlist expanded = m.current.get();
        assertSame(expanded, player.get().getPlaylist());
        player.destroy();
        // The playlist id is the screen name followed by "/playlist".
        assertEquals(m.screen + "/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Local stream"), titles(expanded));
        assertEquals("c.wav", expanded.getSource(2));
        assertEquals(m.screen, expanded.assetFolder);
        // The fourth item is a live stream whose source is the loopback URL.
        assertTrue(expanded.getItem(3).trackType.isLiveStream() && expanded.getItem(3).source.startsWith("http://127.0.0.1:"));
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        // Reloading the saved file gives the same titles in the same order.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(titles(expanded), titles(loader.getPlaylist(app)));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnEmptyName() throws Exception {
        m.setCurrent.accept(seed(app).build());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

        // An empty file name fails the save, which is reported as ERROR with the ERROR_SAVING
        // status.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR:ERROR_SAVING"), events);
        assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(app));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // reading shows that the expansion has reached the asset read, and cancelled releases that
        // read once CANCEL has been delivered.
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The screen's bundled playlist file is opened through the expander's context: hold the
        // expansion there until CANCEL has arrived.
        final Context blocking = new ContextWrapper(app) {
            // Blocks the expanding thread for up to 10 s, until the test counts down cancelled.
            @Override
            public AssetManager getAssets() {
                reading.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.getAssets();
            }
        };
        // The expander sees blocking as its application context, so its asset reads go through the
        // override above.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return blocking;
            }
        });
        seed.name = m.screen + "/playlist";
        m.setCurrent.accept(seed.build());

        // onHandleIntent is called by reflection on its own thread, which leaves the test thread
        // free to deliver CANCEL while it runs.
        final IntentServiceController<? extends IntentService> manager = controller(expandIntent());
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(manager.get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, expandIntent())));
        worker.start();
        // Once the asset read has started, the manager must report that it is expanding.
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        assertTrue(m.expanding.test(app));
        // CANCEL arrives through onStartCommand with start id 2, as a second start would while the
        // first intent is being handled.
        manager.get().onStartCommand(intent("CANCEL"), 0, 2);
        cancelled.countDown();
        // Waits up to 10 s for the expansion to finish, then idles so its broadcast is delivered.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
        seed(app); // later expanders read assets through the application again
    }

    @Test
    public void cancelBeforeAQueuedExpansionReportsItCancelledOnce() {
        m.setCurrent.accept(seed(app).build());
        IntentServiceController<? extends IntentService> manager = controller(expandIntent());
        // CANCEL is delivered before the EXPAND is handled, and the later expansion must still be
        // reported as cancelled, exactly once.
        manager.get().onStartCommand(intent("CANCEL"), 0, 1);
        ReflectionHelpers.callInstanceMethod(manager.get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, expandIntent()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
    }

    private String prefix() {
        return "com.mivorio.dev872461.app1074912." + m.screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action, null, app, m.type);
    }

    private Intent expandIntent() {
        Intent intent = intent("EXPAND");
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For example, "FILES" maps to "Audio628974_track_files", and "TRACK_TYPES" is
            // lower-cased and loses "track_", giving "Audio628974_track_types".
            String array = m.screen + "_track_" + kind.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + kind + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        return intent;
    }

    private Playlist.PlaylistExpander seed(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = m.screen + "/playlist";
        return expander;
    }

    /**
     * The raw Class cast lets the wildcard type fit buildIntentService's type parameter.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private IntentServiceController<? extends IntentService> controller(Intent intent) {
        return Robolectric.buildIntentService((Class) m.type, intent).create();
    }

    /**
     * handleIntent runs the intent synchronously, and the idle then delivers the broadcasts it
     * posted.
     */
    private void run(Intent intent) {
        controller(intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves normally, then rewrites only the timestamp field, so tests can load a save of any
     * chosen age.
     */
    private void saveAt(long timestamp) throws Exception {
        new Playlist.PlaylistLoader(seed(app).build()).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(Playlist.readFully(new java.io.FileInputStream(file)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
        }
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }
}
