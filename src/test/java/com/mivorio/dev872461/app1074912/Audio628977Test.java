package com.mivorio.dev872461.app1074912;

import static com.mivorio.dev872461.app1074912.AppHost.P;
import static com.mivorio.dev872461.app1074912.ScreenTestSupport.shown;
import static com.mivorio.dev872461.app1074912.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The Audio628977 screen's jobs, driven through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio628977Test {
    private static final String FILE = "Audio628977_playlist.json";
    private static final String ID = "Audio628977/playlist_3";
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
    public void tappingATrackPlaysIt() {
        Audio628977 a = s.play(4, 2);
        assertEquals("Tone C", text(a, R.id.track_title));
        assertEquals("2:00", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause) && !shown(a, R.id.play));
    }

    @Test
    public void pauseNextPreviousAndSeek() {
        Audio628977 a = s.play(4, 1);
        a.findViewById(R.id.pause).performClick();
        s.host.await(player::isPaused);
        assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));

        a.findViewById(R.id.next).performClick();
        s.host.await(() -> "Tone C".equals(text(a, R.id.track_title)) && player.isPlaying());
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        s.host.await(() -> "Tone A".equals(text(a, R.id.track_title)) && player.isPlaying());

        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        s.host.pump();
        assertEquals(65000, player.getCurrentPosition());
        assertEquals("1:05", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        Audio628977 a = s.start(4);
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        s.leave();
        a = s.start(4);
        Menu options = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getPlaylistMode());
    }

    @Test
    public void stopFromTheMenu() {
        Audio628977 a = s.play(4, 1);
        shadowOf(a).clickMenuItem(R.id.stop);
        s.host.await(player::isStopped);
        assertEquals("", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
    }

    @Test
    public void shareTellsWhatPlaysOrTheChosenRow() {
        Audio628977 a = s.play(4, 1);
        shadowOf(a).clickMenuItem(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain Listening to Tone B",
            share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        s.choose(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Local stream " + a.getString(R.string.Audio628977_stream_url),
            shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(s.asset("Audio628977/b.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(s.asset("Audio628977/b.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        s.start(4);
        Dialog d = s.info(1);
        assertEquals("Tone B Ann null 1999 Two more test tones", text(d, R.id.title_text) + " " + text(d, R.id.artist_text)
            + " " + text(d, R.id.album_text) + " " + text(d, R.id.year_text) + " " + text(d, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
        s.saved(FILE, ID, "stream", s.host.url("/stream"), "Radio");
        s.host.statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        s.start(1);
        Dialog d = s.info(0);
        assertEquals("Radio\n\nArtist - Song", text(d, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
            + "Bitrate: 128 kbit/s", text(d, R.id.shoutcast_text));
    }

    @Test
    public void aFailingStatusPageEndsInAToastAndIsRememberedAcrossARotation() throws Exception {
        s.saved(FILE, ID, "stream", s.host.url("/stream"), "Radio");
        s.start(1);
        s.choose(0, R.string.audio_context_menu_track_info);
        s.host.await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        s.rotate(1);
        Dialog d = s.info(0);
        assertEquals("Radio", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals(1, s.host.statusRequests.get());
    }

    @Test
    public void aRingtoneIsSetThroughThePermissionFlows() {
        AppOpsManager ops = s.host.app.getSystemService(AppOpsManager.class);
        String pkg = s.host.app.getPackageName();
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        shadowOf(s.host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio628977 a = s.start(4);

        // The system's write-settings screen first, then the storage request.
        s.choose(2, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + pkg,
            settings.intent.getAction() + " " + settings.intent.getDataString());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        s.allow();
        s.host.await(() -> "Tone C".equals(s.sound(RingtoneManager.TYPE_RINGTONE)));

        // A live stream can't be one.
        s.choose(3, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheLandedTrackOnThisPlaylist() throws Exception {
        String track = s.host.url("/track.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        s.saved(FILE, ID, "web", s.host.url("/other.mp3"), "Other", "web", track, "Track");
        Audio628977 a = s.start(2);
        s.choose(1, R.string.audio_context_menu_download_and_play);
        PendingIntent autoplay = s.host.await(DOWNLOADED, track).getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(P + "audio.action.PLAY " + ID + " 1", play.getAction() + " "
            + play.getStringExtra(P + "extra.PLAYLIST_ID") + " " + play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        s.host.await(() -> player.isPlaying() && "Track".equals(text(a, R.id.track_title)));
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
        assertTrue(new File(cache.getItemPath(track)).delete());

        s.leave();
        s.start(1);
        s.host.await(() -> !cache.getCacheItem(track).cached);
        assertNotNull(s.find(s.menu(0), R.string.audio_context_menu_download));
    }

    @Test
    public void refreshReExpandsTheSavedPlaylist() throws Exception {
        s.saved(FILE, ID, "asset", "c.wav", "Old tone");
        Audio628977 a = s.start(1);
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        s.rows(4);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Tone A", text(s.row(0), R.id.track_title_row));
        assertEquals("Local stream", text(s.row(3), R.id.track_title_row));
    }
}
