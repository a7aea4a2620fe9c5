package com.mivorio.dev872461.app1074912;

import static com.mivorio.dev872461.app1074912.AppHost.P;
import static com.mivorio.dev872461.app1074912.ScreenTestSupport.shown;
import static com.mivorio.dev872461.app1074912.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowToast;


/** The Audio628974 screen's jobs, driven through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio628974Test {
    private static final String FILE = "Audio628974_playlist.json";
    private static final String ID = "Audio628974/playlist_2";
    private ScreenTestSupport<Audio628974> s;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        s = new ScreenTestSupport<>(Audio628974.class, "Audio628974", P + "AudioCache.broadcast.DOWNLOADED",
            P + "AudioCache.broadcast.DELETED", P + "FileDownloader.broadcast.CANCELLED");
        player = s.host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void tappingATrackPlaysIt() {
        Audio628974 a = s.play(4, 1);
        assertEquals("Tone B", text(a, R.id.track_title));
        assertEquals("2:00", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause) && !shown(a, R.id.play));
    }

    @Test
    public void pauseNextPreviousAndSeek() {
        Audio628974 a = s.play(4, 1);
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
        Audio628974 a = s.start(4);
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
        Audio628974 a = s.play(4, 1);
        shadowOf(a).clickMenuItem(R.id.stop);
        s.host.await(player::isStopped);
        assertEquals("", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
    }

    @Test
    public void shareTellsWhatPlaysOrTheChosenRow() {
        Audio628974 a = s.play(4, 1);
        shadowOf(a).clickMenuItem(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain Listening to Tone B",
            share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        s.choose(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Local stream " + a.getString(R.string.Audio628974_stream_url),
            shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(s.asset("Audio628974/a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(s.asset("Audio628974/a.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        s.start(4);
        Dialog d = s.info(0);
        assertEquals("Tone A Ann null 1999 A short test tone", text(d, R.id.title_text) + " " + text(d, R.id.artist_text)
            + " " + text(d, R.id.album_text) + " " + text(d, R.id.year_text) + " " + text(d, R.id.description_text));
    }

    @Test
    public void theTrackInfoDialogSurvivesARotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(s.asset("Audio628974/c.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        s.start(4);
        Dialog before = s.info(2);
        s.rotate(4);
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals("Tone C Tones", text(after, R.id.title_text) + " " + text(after, R.id.album_text));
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
    public void aStreamWhoseStatusPageFailsEndsInAToastAndIsNotAskedAgain() throws Exception {
        s.saved(FILE, ID, "stream", s.host.url("/stream"), "Radio");
        s.start(1);
        s.choose(0, R.string.audio_context_menu_track_info);
        s.host.await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Dialog d = s.info(0);
        assertEquals("Radio", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals(1, s.host.statusRequests.get());
    }

    @Test
    public void soundsAreSetThroughThePermissionFlows() {
        AppOpsManager ops = s.host.app.getSystemService(AppOpsManager.class);
        String pkg = s.host.app.getPackageName();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        shadowOf(s.host.app).denyPermissions(storage);
        Audio628974 a = s.start(4);

        // Ringtone: the system's write-settings screen first, then the storage request.
        s.choose(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + pkg,
            settings.intent.getAction() + " " + settings.intent.getDataString());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        s.allow();
        s.host.await(() -> "Tone B".equals(s.sound(RingtoneManager.TYPE_RINGTONE)));

        // Notification sound: everything granted, so at once; a live stream can't be one.
        s.choose(2, R.string.audio_context_menu_notification_sound);
        s.host.await(() -> "Tone C".equals(s.sound(RingtoneManager.TYPE_NOTIFICATION)));
        s.choose(3, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // Alarm sound: the storage rationale first.
        shadowOf(s.host.app).denyPermissions(storage);
        shadowOf(s.host.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        s.choose(0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.host.pump();
        s.allow();
        s.host.await(() -> "Tone A".equals(s.sound(RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void downloadCancelAndDeleteFromTheRowMenu() throws Exception {
        String track = s.host.url("/track.mp3");
        String slow = s.host.url("/slow.mp3");
        s.saved(FILE, ID, "web", track, "Track", "web", slow, "Slow");
        s.start(2);
        s.choose(0, R.string.audio_context_menu_download);
        s.host.await(P + "AudioCache.broadcast.DOWNLOADED", track);
        s.choose(0, R.string.audio_context_menu_delete_download);
        s.host.await(P + "AudioCache.broadcast.DELETED", track);
        assertNotNull(s.find(s.menu(0), R.string.audio_context_menu_download));

        s.choose(1, R.string.audio_context_menu_download);
        s.host.waitFor(s.host.slowStarted);
        s.choose(1, R.string.audio_context_menu_cancel_download);
        s.host.slowRelease.release();
        s.host.await(P + "FileDownloader.broadcast.CANCELLED", null);
    }

    @Test
    public void refreshReExpandsTheSavedPlaylist() throws Exception {
        s.saved(FILE, ID, "asset", "c.wav", "Old tone");
        Audio628974 a = s.start(1);
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        s.rows(4);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Tone A", text(s.row(0), R.id.track_title_row));
        assertEquals("Local stream", text(s.row(3), R.id.track_title_row));
    }
}
