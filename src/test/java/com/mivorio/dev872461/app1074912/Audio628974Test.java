/*
 * Robolectric tests of behaviour that only the Audio628974 screen has: a track info dialog that is
 * rebuilt after a rotation, notification and alarm sounds set through the write-settings and
 * storage permission checks, and downloads started, deleted and cancelled from a row's context
 * menu. Each test gets a fresh ScreenTestSupport from setUp. It is built with the screen class,
 * its asset folder and the three broadcast actions that the download test later awaits. tearDown
 * closes it, so nothing carries over into the next test.
 */
package com.mivorio.dev872461.app1074912;

import static com.mivorio.dev872461.app1074912.AppHost.P;
import static com.mivorio.dev872461.app1074912.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;


/** The Audio628974 screen's own jobs; the jobs it shares with Audio628977 are in AudioScreenTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio628974Test {
    /**
     * FILE and ID name the saved playlist file and the playlist id that s.saved writes. Only the
     * download test uses them, to replace the default rows with two web tracks.
     */
    private static final String FILE = "Audio628974_playlist.json";
    private static final String ID = "Audio628974/playlist_2";
    private ScreenTestSupport<Audio628974> s;

    @Before
    public void setUp() throws Exception {
        // These three actions are the ones that downloadCancelAndDeleteFromTheRowMenu awaits:
        // DOWNLOADED and DELETED with the track URL, and CANCELLED with null.
        s = new ScreenTestSupport<>(Audio628974.class, "Audio628974", P + "AudioCache.broadcast.DOWNLOADED",
            P + "AudioCache.broadcast.DELETED", P + "FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void theTrackInfoDialogSurvivesARotation() throws Exception {
        // The metadata is keyed by the data source of asset c.wav, so "Tones" can reach the dialog
        // only if the screen reads the tags of that same asset.
        ShadowMediaMetadataRetriever.addMetadata(s.asset("Audio628974/c.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // The argument 4 matches the default playlist's four rows: Tone A, Tone B, Tone C and
        // Local stream, as the refresh test in AudioScreenTest shows.
        s.start(4);
        // Row 2 is Tone C, the asset tagged above.
        Dialog before = s.info(2);
        s.rotate(4);
        Dialog after = ShadowDialog.getLatestDialog();
        // The dialog after the rotation must be a different instance, so the assertions below
        // check a dialog that the recreated screen built, not the old one.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        // Title and album are joined into one string: "Tone C" comes from the row and "Tones" from
        // the tag added above.
        assertEquals("Tone C Tones", text(after, R.id.title_text) + " " + text(after, R.id.album_text));
    }

    @Test
    public void notificationAndAlarmSoundsAreSetThroughThePermissionFlows() {
        String pkg = s.host.app.getPackageName();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Write-settings is allowed and storage is granted, so the notification sound is set with
        // no dialog in between.
        shadowOf(s.host.app.getSystemService(AppOpsManager.class))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        shadowOf(s.host.app).grantPermissions(storage);
        s.start(4);

        // Notification sound: everything granted, so at once; a live stream can't be one.
        s.choose(2, R.string.audio_context_menu_notification_sound);
        // The sound is polled with await rather than asserted at once, because it need not be set
        // by the time choose returns.
        s.host.await(() -> "Tone C".equals(s.sound(RingtoneManager.TYPE_NOTIFICATION)));
        // Row 3 is the live stream, which the screen refuses with a toast instead of setting it.
        s.choose(3, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // Alarm sound: the storage rationale first.
        shadowOf(s.host.app).denyPermissions(storage);
        shadowOf(s.host.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        s.choose(0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.host.pump();
        s.allow();
        // Row 0 is Tone A, so that is the expected alarm sound.
        s.host.await(() -> "Tone A".equals(s.sound(RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void downloadCancelAndDeleteFromTheRowMenu() throws Exception {
        String track = s.host.url("/track.mp3");
        String slow = s.host.url("/slow.mp3");
        // Two web tracks are served by the test host: /track.mp3 on row 0 and /slow.mp3 on row 1.
        s.saved(FILE, ID, "web", track, "Track", "web", slow, "Slow");
        s.start(2);
        s.choose(0, R.string.audio_context_menu_download);
        s.host.await(P + "AudioCache.broadcast.DOWNLOADED", track);
        s.choose(0, R.string.audio_context_menu_delete_download);
        s.host.await(P + "AudioCache.broadcast.DELETED", track);
        // After the delete, the row menu must offer a plain download again.
        assertNotNull(s.find(s.menu(0), R.string.audio_context_menu_download));

        s.choose(1, R.string.audio_context_menu_download);
        // Waiting on slowStarted makes the cancel hit a running transfer rather than a queued one.
        // slowRelease is released only afterwards, and CANCELLED is then awaited with a null URL.
        s.host.waitFor(s.host.slowStarted);
        s.choose(1, R.string.audio_context_menu_cancel_download);
        s.host.slowRelease.release();
        s.host.await(P + "FileDownloader.broadcast.CANCELLED", null);
    }
}
