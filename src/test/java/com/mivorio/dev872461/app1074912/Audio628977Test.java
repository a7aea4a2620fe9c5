/*
 * Robolectric tests of behaviour that only the Audio628977 screen has. Download-and-play must
 * start the downloaded copy on this playlist. A downloaded file that is deleted outside the app
 * must be offered for download again after the screen syncs. setUp builds a ScreenTestSupport that
 * listens for FileDownloader's DOWNLOADED broadcast and takes the AudioService from the host, so
 * tests can check playback. tearDown closes the support.
 */
package com.mivorio.dev872461.app1074912;

import static com.mivorio.dev872461.app1074912.AppHost.P;
import static com.mivorio.dev872461.app1074912.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The Audio628977 screen's own jobs; the jobs it shares with Audio628974 are in AudioScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio628977Test {
    private static final String FILE = "Audio628977_playlist.json";
    private static final String ID = "Audio628977/playlist_3";
    /**
     * This is FileDownloader's DOWNLOADED action, not AudioCache's; the test reads the autoplay
     * PendingIntent from it.
     */
    private static final String DOWNLOADED = P + "FileDownloader.broadcast.DOWNLOADED";
    private ScreenTestSupport<Audio628977> s;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        s = new ScreenTestSupport<>(Audio628977.class, "Audio628977", DOWNLOADED);
        player = s.host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void downloadAndPlayPlaysTheLandedTrackOnThisPlaylist() throws Exception {
        String track = s.host.url("/track.mp3");
        s.saved(FILE, ID, "web", s.host.url("/other.mp3"), "Other", "web", track, "Track");
        Audio628977 a = s.start(2);
        // The landed file plays, not the web URL.
        File landed = new File(s.host.service(AudioCacheService.class).getCacheDirectory(), "track.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(landed.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        s.choose(1, R.string.audio_context_menu_download_and_play);
        // await returns the matching broadcast, whose extra holds the PendingIntent that starts
        // playback.
        PendingIntent autoplay = s.host.await(DOWNLOADED, track).getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        // Expected: the PLAY action, this playlist's id and track index 1, the second row, where
        // /track.mp3 was saved.
        assertEquals(P + "audio.action.PLAY " + ID + " 1", play.getAction() + " "
            + play.getStringExtra(P + "extra.PLAYLIST_ID") + " " + play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        s.host.await(() -> player.isPlaying() && "Track".equals(text(a, R.id.track_title)));
        // Once the file has landed, the row's menu offers delete download instead of download.
        assertNotNull(s.find(s.menu(1), R.string.audio_context_menu_delete_download));
    }

    @Test
    public void aDownloadDeletedBehindTheAppsBackIsOfferedAgainAfterASync() throws Exception {
        String track = s.host.url("/track.mp3");
        s.saved(FILE, ID, "web", track, "Track");
        s.start(1);
        s.choose(0, R.string.audio_context_menu_download);
        s.host.await(DOWNLOADED, track);
        assertNotNull(s.find(s.menu(0), R.string.audio_context_menu_delete_download));
        AudioCacheService cache = s.host.service(AudioCacheService.class);
        // The file is removed directly on disk, so the cache index still marks it cached until the
        // screen syncs.
        assertTrue(new File(cache.getItemPath(track)).delete());

        // Leaving and starting the screen again is what triggers the sync. The cached flag is
        // polled because it need not clear at once.
        s.leave();
        s.start(1);
        s.host.await(() -> !cache.getCacheItem(track).cached);
        assertNotNull(s.find(s.menu(0), R.string.audio_context_menu_download));
    }
}
