/*
 * Robolectric tests of AudioCacheService, driven both by start intents and by direct calls on the
 * instance taken from its LocalBinder. They cover downloading and repeat requests, deletion, an
 * HTML answer ending in error, cancelling running and queued downloads, playback falling back from
 * a deleted cached file to the stream, and saving, loading and merging cache index files.
 * CacheTestSupport starts services, serves the test URLs and records the listed broadcasts for
 * await, find and count. A test that needs a fresh process closes it and builds a new one.
 */
package com.mivorio.dev872461.app1074912;

import static com.mivorio.dev872461.app1074912.CacheTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String AC = P + "AudioCache.broadcast.";
    private static final String FD = P + "FileDownloader.broadcast.";
    private CacheTestSupport s;

    @Before
    public void setUp() throws Exception {
        s = new CacheTestSupport(AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE", AC + "DELETED", AC + "ERROR",
            AC + "SAVED", AC + "LOADED", FD + "CANCELLED", FD + "ERROR", P + "AudioCacheLoader.broadcast.LOADED");
    }

    @After
    public void tearDown() {
        s.close();
    }

    /**
     * The intent names AudioCacheService as its component, so every start goes to that service
     * whatever the action.
     */
    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, s.app, AudioCacheService.class);
    }

    private Intent download(String url) {
        // AUTOPLAY is false by default; the first test overrides it to true and adds an autoplay
        // intent.
        return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", false);
    }

    /** Binds the way the audio screens do: the service comes out of the LocalBinder. */
    private AudioCacheService bind(AudioCacheService service) {
        // The bound instance is used for getters and for direct calls such as downloadFile and
        // cancelDownload.
        return (AudioCacheService) ((LocalBinder) service.onBind(action("START"))).serviceRef.get();
    }

    @Test
    public void downloadLandsInCacheAndRepeatIsAlreadyInCache() {
        String url = s.url("/track.mp3");
        // An immutable PendingIntent for PLAY is passed as the autoplay intent. After the download
        // the test expects this PLAY intent as the first entry in s.others.
        PendingIntent play = PendingIntent.getService(s.app, 1,
            new Intent(P + "audio.action.PLAY").setPackage(s.app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = s.start(AudioCacheService.class, download(url)
            .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // registered after the service's own receiver, so it sees the notification it just posted
        AtomicReference<Notification> progress = new AtomicReference<>();
        IntentFilter progressFilter = new IntentFilter(FD + "PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(s.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The download notification is read at each PROGRESS broadcast, so progress ends
                // up holding the last state posted.
                progress.set(shadowOf((NotificationManager) s.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        s.await(AC + "DOWNLOADED", url);

        AudioCacheService bound = bind(service);
        File file = new File(bound.getItemPath(url));
        assertEquals(new File(bound.getCacheDirectory()), file.getParentFile());
        // 3000 bytes is the size the test host serves for /track.mp3. The progress and its maximum
        // both reaching 3000 show that the notification recorded a complete transfer.
        assertEquals(3000, file.length());
        assertTrue(bound.getCacheItem(url).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, bound.getCacheItem(url).state);
        // lastAccept is the Accept header that the download request sent.
        assertEquals("audio/*", s.lastAccept);
        assertEquals(3000, progress.get().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3000, progress.get().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(P + "audio.action.PLAY", s.others.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same URL again ends in ALREADY_IN_CACHE rather than a second transfer, and the
        // service again leaves the foreground.
        s.start(AudioCacheService.class, download(url));
        s.await(AC + "ALREADY_IN_CACHE", url);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = s.url("/track.mp3");
        AudioCacheService service = bind(s.start(AudioCacheService.class, download(url)));
        s.await(AC + "DOWNLOADED", url);
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        s.start(AudioCacheService.class, action("DELETE").putExtra(P + "extra.FROM_URI", url));
        s.await(AC + "DELETED", url);
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).cached);
    }

    @Test
    public void htmlAnswerEndsInError() {
        String url = s.url("/page.mp3");
        AudioCacheService service = bind(s.start(AudioCacheService.class, download(url)));
        // The ERROR broadcast is awaited with a null URL. The item must be in ERROR state with no
        // partial file left.
        s.await(AC + "ERROR", null);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsOneDownloadAndTheNextStillRuns() throws Exception {
        String slow = s.url("/slow.mp3");
        String next = s.url("/next.mp3");
        // START only brings the service up; the two downloadFile calls queue slow and next, and
        // the host holds slow until slowRelease is released.
        AudioCacheService service = bind(s.start(AudioCacheService.class, action("START")));
        service.downloadFile(slow);
        service.downloadFile(next);
        s.pump();
        s.waitFor(s.slowStarted);
        // The cancel comes while slow is running. After the release, next must still download,
        // with exactly one CANCELLED and no FileDownloader ERROR.
        service.cancelDownload(slow);
        s.pump();
        s.slowRelease.release();
        s.await(AC + "DOWNLOADED", next);

        assertEquals(1, s.count(FD + "CANCELLED"));
        assertEquals(0, s.count(FD + "ERROR"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertTrue(new File(service.getItemPath(next)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelOfAQueuedDownloadEndsItWithNoFileWhileTheOthersComplete() throws Exception {
        String slow = s.url("/slow.mp3");
        String queued = s.url("/queued.mp3");
        String last = s.url("/last.mp3");
        AudioCacheService service = bind(s.start(AudioCacheService.class, action("START")));
        service.downloadFile(slow);
        service.downloadFile(queued);
        service.downloadFile(last);
        s.pump();
        s.waitFor(s.slowStarted);
        // queued has not started when it is cancelled. It ends CANCELLED with no file, and slow,
        // released afterwards, still lands.
        service.cancelDownload(queued);
        s.pump();
        s.slowRelease.release();
        s.await(AC + "DOWNLOADED", last);

        assertEquals(1, s.count(FD + "CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(queued).state);
        assertFalse(new File(service.getItemPath(queued)).exists());
        assertTrue(new File(service.getItemPath(slow)).exists());
    }

    @Test
    public void aCachedWebTrackPlaysFromItsFileUntilTheFileIsGone() {
        String url = s.url("/track.mp3");
        AudioCacheService cache = bind(s.start(AudioCacheService.class, action("START")));
        // This index is made current before the download, and the same service then serves
        // AudioService's playback below.
        cache.setCurrentCache("audio_cache.dat");
        cache.downloadFile(url);
        s.await(AC + "DOWNLOADED", url);
        File file = new File(cache.getItemPath(url));
        // The durations tell which source the player opened: 1000 ms means the cached file and
        // 2000 ms means the web URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService player = s.service(AudioService.class);
        // A one-track playlist whose single entry is the downloaded URL, with type "web".
        player.setPlaylist(new Playlist.PlaylistExpander("Audio628974/playlist_2", null)
            .expand(new String[] {url}, new String[] {"Track"}, new String[] {""}, new String[] {"web"}).build());
        Intent play = new Intent(P + "audio.action.PLAY", null, s.app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0);

        s.start(AudioService.class, play);
        s.await(player::isPlaying);
        assertEquals(1000, player.getDuration());
        assertFalse(player.isStreaming());

        // With the file gone, stopping and playing again must open the URL instead, so the
        // duration reads 2000 and isStreaming turns true.
        assertTrue(file.delete());
        s.start(AudioService.class, new Intent(P + "audio.action.STOP", null, s.app, AudioService.class));
        s.start(AudioService.class, play);
        s.await(player::isPlaying);
        assertEquals(2000, player.getDuration());
        assertTrue(player.isStreaming());
    }

    @Test
    public void saveCacheAndLoadCacheRoundTripThroughAFile() throws Exception {
        String url = s.url("/track.mp3");
        AudioCacheService first = bind(s.start(AudioCacheService.class, action("START")));
        first.setCurrentCache("round_trip.dat");
        // Size 42, state PAUSED and the flag set to true are the three values checked after the
        // reload.
        first.setItemSizeAndStatus(url, 42, CacheItem.CacheState.PAUSED);
        first.setItemFlag(url, true);
        s.start(AudioCacheService.class, action("SAVE_CACHE"));
        s.await(AC + "SAVED", null);
        assertTrue(s.app.getFileStreamPath("round_trip.dat").exists());

        // a new process: nothing registered, a new service instance
        s.close();
        // The first service's registered map is dropped, so the load below must read the file
        // rather than reuse the map from memory.
        AudioCacheService.registerMap("round_trip.dat", null);
        s = new CacheTestSupport(P + "AudioCacheLoader.broadcast.LOADED");
        AudioCacheService second = bind(s.start(AudioCacheService.class,
            action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "round_trip.dat")));
        s.await(P + "AudioCacheLoader.broadcast.LOADED", null);
        // the file is not current, yet its load ends: a second load of it runs too
        s.start(AudioCacheService.class, action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "round_trip.dat"));
        s.await(() -> 2 == s.count(P + "AudioCacheLoader.broadcast.LOADED"));
        // The loaded file is made current only now, before its item is read.
        second.setCurrentCache("round_trip.dat");
        CacheItem item = second.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(42, item.size);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
    }

    @Test
    public void mergeAndDeleteFoldsAScreensIndexIntoTheCurrentOne() throws Exception {
        String old = s.url("/old.mp3");
        String mine = s.url("/mine.mp3");
        AudioCacheMap screenMap = new AudioCacheMap(1024, null);
        screenMap.setFileName(old, "old.mp3");
        screenMap.setDownloaded(old, true);
        // The screen's index is written with AudioCacheMap.writeTo into the app's private files,
        // and mergeAndDelete reads it back from there.
        try (OutputStream out = s.app.openFileOutput("Audio628974_cache.dat", Context.MODE_PRIVATE)) {
            screenMap.writeTo(out);
        }
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService service = bind(s.start(AudioCacheService.class, action("START")));
        service.setCurrentCache("audio_cache.dat");
        service.setItemStatus(mine, CacheItem.CacheState.QUEUED);
        // The merge folds the screen's entry into the current index. "mine" keeps its QUEUED
        // state. The screen's file is then deleted and its registered map is null, and the LOADED
        // broadcast names the merged file.
        service.mergeAndDelete("Audio628974_cache.dat");
        s.await(AC + "LOADED", null);
        s.await(() -> !s.app.getFileStreamPath("Audio628974_cache.dat").exists());

        assertTrue(service.getCacheItem(old).cached);
        assertEquals("old.mp3", service.getCacheItem(old).path);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(mine).state);
        assertTrue(AudioCacheService.getRegisteredMap("audio_cache.dat").isCached(old));
        assertNull(AudioCacheService.getRegisteredMap("Audio628974_cache.dat"));
        assertEquals("Audio628974_cache.dat", s.find(AC + "LOADED", null).getStringExtra(P + "extra.FILENAME"));
    }
}
