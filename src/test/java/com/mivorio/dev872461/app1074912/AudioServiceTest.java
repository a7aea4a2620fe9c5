/*
 * Robolectric tests drive AudioService with start-command intents and direct calls, then check the
 * local broadcasts it sends and its getters. setUp registers one receiver for five broadcast
 * actions, and that receiver turns each broadcast into a short string made of the action suffix
 * and any known extras. setUp also registers fake 1000 ms media with ShadowMediaPlayer for three
 * asset WAVs and for the stream URL, so preparing the player succeeds. Each send starts a command
 * and then idles the main looper, so queued player callbacks and broadcasts run before the
 * asserts. takeEvents drains the record, so each assertion sees only what happened since the last
 * drain.
 */
package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player's own rules, driven by the intents and the playlist of the Audio628974 screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix from which every action, broadcast and extra name in these tests is built.
     */
    private static final String P = "com.mivorio.dev872461.app1074912.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The greedy ".*\\." consumes everything up to the last dot, so
            // "…broadcast.STATE_CHANGED" is recorded as "STATE_CHANGED".
            String name = intent.getAction().replaceFirst(".*\\.", "");
            // Extras are appended in this fixed order, so a state broadcast carrying "Playing" is
            // recorded as "STATE_CHANGED:Playing", and a broadcast with none of these extras keeps
            // its bare name.
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(P + "extra." + extra)) {
                    name += ":" + intent.getExtras().get(P + "extra." + extra);
                }
            }
            events.add(name);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private String streamUrl;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // A filter without CATEGORY_DEFAULT would not match broadcasts that carry that category,
        // so it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Assets are told apart by their offset in the resource apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset is registered with MediaInfo(1000, 0), that is a 1000 ms duration and no
        // preparation delay, under its "asset@offset" key.
        for (String name : new String[] {"a.wav", "b.wav", "c.wav"}) {
            try (AssetFileDescriptor fd = app.getAssets().openFd("Audio628974/" + name)) {
                // The key is built from the same descriptor, offset and length the service passes
                // when it opens the asset, and the transform above reduces that key to the offset.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        // The stream URL comes from the same string resource as the playlist's stream entry, so
        // the player's data source matches this registration.
        streamUrl = app.getString(R.string.Audio628974_stream_url);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // create() runs only onCreate, and every command arrives later through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        DataSource.reset();
    }

    /** The screen's playlist: Tone A, Tone B and Tone C from assets, then the local stream. */
    private static Playlist screenPlaylist(Context context) {
        // The expander builds the playlist from four parallel resource arrays, and its name is set
        // before fromResources builds it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio628974/playlist_2";
        return expander.fromResources(context, R.array.Audio628974_track_files, R.array.Audio628974_track_titles,
                R.array.Audio628974_track_descriptions, R.array.Audio628974_track_types).build();
    }

    /**
     * Tests pass -1 as the track index for actions that name no track.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", trackIndex);
        // Every command uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a copy before clearing, so the caller's list is not emptied by the next drain.
     */
    private List<String> takeEvents() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPauseSeekStopAndSteps() {
        service.setPlaylist(screenPlaylist(app));
        // Index 1 is Tone B, and a fresh start gives TRACK_CHANGED, the now-playing text,
        // Preparing and then Playing, in that order.
        send("PLAY", 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Tone B", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), takeEvents());
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        // The seek happens while paused, and its POSITION_CHANGED:400 broadcast is checked
        // together with the pause and resume events.
        send("PAUSE", -1);
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getCurrentPosition());
        // PLAY on the already loaded index 1 resumes from 400, with no TRACK_CHANGED or Preparing
        // event.
        send("PLAY", 1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "POSITION_CHANGED:400", "STATE_CHANGED:Playing"), takeEvents());

        // NEXT from B reaches C; then PREVIOUS twice goes back to A at index 0.
        send("NEXT", -1);
        assertEquals("Tone C", service.getCurrentItem().title);
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // The step events are dropped so the STOP check sees only its own event.
        takeEvents();

        // After STOP, no track is loaded and the position reads -1.
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), takeEvents());
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndMovesOnByRepeatMode() {
        service.setPlaylist(screenPlaylist(app));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // Idling 1000 ms lets the 1000 ms track end; ONE_TRACK replays Tone B, which accounts for
        // the second TRACK_CHANGED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(2, Collections.frequency(takeEvents(), "TRACK_CHANGED"));

        // The stream is the last track: all tracks wraps to the first, off stops after it.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 3 is the local stream, the last track of the screen playlist.
        send("PLAY", 3);
        assertTrue(service.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Tone A", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 3);
        takeEvents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With OFF, the end of the last track yields only Stopped, and the stream's title remains
        // the now-playing text.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), takeEvents());
        assertEquals("Local stream", service.getNowPlayingText());
    }

    @Test
    public void aFailingTrackIsRetriedThenReportedAsError() {
        // Every prepare of the stream throws, so the three Preparing events checked below are
        // three attempts, ending in Stopped followed by an ERROR with the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(streamUrl), new IOException("Connection refused"));
        service.setPlaylist(screenPlaylist(app));
        send("PLAY", 3);
        List<String> got = takeEvents();
        assertEquals(3, got.stream().filter("STATE_CHANGED:Preparing"::equals).count());
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Local stream"),
                got.subList(got.size() - 2, got.size()));
        assertTrue(service.isStopped());
    }

    @Test
    public void playIntentForAnUnloadedPlaylistLoadsItThenPlays() throws Exception {
        // The playlist is saved under the file name the load intent will read.
        new Playlist.PlaylistLoader(screenPlaylist(app)).save(app, "Audio628974_playlist.json");
        Intent load = Audio628974_PlaylistManager.createLoadIntent(app, "Audio628974_playlist.json");
        // The PLAY intent names a playlist id and carries a pending load intent; the service has
        // no playlist yet, so it fires that intent before it can play index 2.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio628974/playlist_2")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio628974_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Tone C")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow application records the service start from the pending intent instead of
        // running it, so the test runs the manager by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // handleIntent runs the load synchronously; after the idle, the loaded playlist has
        // reached the service and the pending play of Tone C has started.
        Robolectric.buildIntentService(Audio628974_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getNowPlayingText());
        assertEquals("Audio628974/playlist_2", service.getPlaylist().id);
    }
}
