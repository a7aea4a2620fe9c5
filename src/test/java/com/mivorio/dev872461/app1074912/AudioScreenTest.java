/*
 * Parameterized Robolectric tests that run every test once for Audio628974 and once for
 * Audio628977. Each screen carries its own code for playback controls, shuffle and repeat, share,
 * track info, ringtones and refresh. screens() gives each run its class, asset folder, saved
 * playlist file and id, stream URL resource, and the rows, titles and tag text that differ between
 * the two. The runner fills the public @Parameter fields before setUp builds a ScreenTestSupport
 * and takes the AudioService. tearDown closes the support after each test.
 */
package com.mivorio.dev872461.app1074912;

import static com.mivorio.dev872461.app1074912.ScreenTestSupport.shown;
import static com.mivorio.dev872461.app1074912.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs that the Audio628974 and Audio628977 screens each do in their own code, driven the
 * same way through their views and menus; each screen's other jobs are in its own test class.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    @Parameters(name = "{1}")
    public static List<Object[]> screens() {
        // Each array follows the @Parameter indexes 0 to 9. Audio628974 taps row 1 (Tone B) and
        // tags a.wav on row 0; Audio628977 taps row 2 (Tone C) and tags b.wav on row 1.
        return Arrays.asList(
            new Object[] {Audio628974.class, "Audio628974", "Audio628974_playlist.json", "Audio628974/playlist_2",
                R.string.Audio628974_stream_url, 1, "Tone B", "a.wav", 0, "Tone A Ann null 1999 A short test tone"},
            new Object[] {Audio628977.class, "Audio628977", "Audio628977_playlist.json", "Audio628977/playlist_3",
                R.string.Audio628977_stream_url, 2, "Tone C", "b.wav", 1, "Tone B Ann null 1999 Two more test tones"});
    }

    @Parameter(0) public Class<? extends Activity> type;
    @Parameter(1) public String folder;
    @Parameter(2) public String file;
    @Parameter(3) public String id;
    /**
     * streamUrl is a string resource id, resolved with getString wherever the URL itself is
     * needed.
     */
    @Parameter(4) public int streamUrl;
    /** The row that is tapped and set as the ringtone, and its title. */
    @Parameter(5) public int row;
    @Parameter(6) public String title;
    /** The asset whose tags the track info shows, its row and what the dialog shows. */
    @Parameter(7) public String tagged;
    @Parameter(8) public int taggedRow;
    /**
     * taggedInfo joins title, artist, album, year and description with spaces. Album reads "null"
     * because only artist and year are tagged.
     */
    @Parameter(9) public String taggedInfo;
    private ScreenTestSupport<? extends Activity> s;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        s = new ScreenTestSupport<>(type, folder);
        player = s.host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void tappingATrackPlaysIt() {
        Activity a = s.play(4, row);
        assertEquals(title, text(a, R.id.track_title));
        // The total time must read 2:00 and the pause button must replace the play button once the
        // track plays.
        assertEquals("2:00", text(a, R.id.time_total));
        assertTrue(shown(a, R.id.pause) && !shown(a, R.id.play));
    }

    @Test
    public void pauseNextPreviousAndSeek() {
        Activity a = s.play(4, 1);
        a.findViewById(R.id.pause).performClick();
        s.host.await(player::isPaused);
        assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));

        a.findViewById(R.id.next).performClick();
        s.host.await(() -> "Tone C".equals(text(a, R.id.track_title)) && player.isPlaying());
        // Two presses go back from Tone C through Tone B to Tone A.
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        s.host.await(() -> "Tone A".equals(text(a, R.id.track_title)) && player.isPlaying());

        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true at 65,000 ms, so both the player
        // position and the 1:05 label come from the screen's seek handling.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        s.host.pump();
        assertEquals(65000, player.getCurrentPosition());
        assertEquals("1:05", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        Activity a = s.start(4);
        // Each indicator tap toggles its mode and shows a toast. The repeat tap gives ONE_TRACK,
        // and the menu item then switches repeat to ALL_TRACKS.
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // After the screen restarts, the options menu must show the saved shuffle and repeat modes
        // as checked.
        s.leave();
        a = s.start(4);
        Menu options = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getPlaylistMode());
    }

    @Test
    public void shuffleKeepsTheListsOrderAndPlaysEveryTrackOnce() {
        // The stream URL gets 120,000 ms media info so that the Local stream row can play while
        // shuffling.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.host.app.getString(streamUrl)), new ShadowMediaPlayer.MediaInfo(120000, 0));
        Activity a = s.start(4);
        a.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        s.row(1).performClick();
        s.host.await(() -> "Tone B".equals(text(a, R.id.track_title)) && player.isPlaying());
        Set<String> played = new HashSet<>(Arrays.asList("Tone B"));
        // Three presses of next after Tone B with shuffle and repeat-all must reach the other
        // three rows, so the set holds all four titles, each played once.
        for (int i = 0; i < 3; i++) {
            String before = text(a, R.id.track_title);
            a.findViewById(R.id.next).performClick();
            s.host.await(() -> !before.equals(text(a, R.id.track_title)) && player.isPlaying());
            played.add(text(a, R.id.track_title));
        }
        assertEquals(new HashSet<>(Arrays.asList("Tone A", "Tone B", "Tone C", "Local stream")), played);

        // With shuffle off again, next from Tone B must give Tone C, so shuffling left the list's
        // own order unchanged.
        a.findViewById(R.id.indicator_shuffle).performClick();
        s.row(1).performClick();
        s.host.await(() -> "Tone B".equals(text(a, R.id.track_title)) && player.isPlaying());
        a.findViewById(R.id.next).performClick();
        s.host.await(() -> "Tone C".equals(text(a, R.id.track_title)) && player.isPlaying());
    }

    @Test
    public void aTrackTheScreenWasStartedToPlayIsNotPlayedAgainAfterARotation() {
        // The AutoPlayTrack extra starts the row when the screen opens. After stop and a rotation
        // the player must stay stopped, so the recreated screen must not act on the extra a second
        // time.
        Activity a = s.start(4, new Intent(s.host.app, type).putExtra("AutoPlayTrack", row));
        s.host.await(() -> title.equals(text(a, R.id.track_title)) && player.isPlaying());
        shadowOf(a).clickMenuItem(R.id.stop);
        s.host.await(player::isStopped);

        s.rotate(4);
        s.host.pump();
        assertTrue(player.isStopped());
    }

    @Test
    public void stopFromTheMenu() {
        Activity a = s.play(4, 1);
        shadowOf(a).clickMenuItem(R.id.stop);
        s.host.await(player::isStopped);
        // After a stop the title is emptied and the play button returns.
        assertEquals("", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play) && !shown(a, R.id.pause));
    }

    @Test
    public void shareTellsWhatPlaysOrTheChosenRow() {
        Activity a = s.play(4, 1);
        shadowOf(a).clickMenuItem(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain Listening to Tone B",
            share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        // Choosing share on row 3 sends the stream's title followed by its URL, not the track that
        // is playing.
        s.choose(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Local stream " + a.getString(streamUrl),
            shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        tagTheAsset();
        s.start(4);
        assertTags(s.info(taggedRow));
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationIsShownAfterIt() throws Exception {
        tagTheAsset();
        Activity a = s.start(4);
        // The menu item is selected directly and the screen is rotated before the dialog appears.
        // The dialog that shows after the rotation is awaited.
        a.onContextItemSelected(s.find(s.menu(taggedRow), R.string.audio_context_menu_track_info));
        s.rotate(4);
        s.host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTags(ShadowDialog.getLatestDialog());
    }

    private void tagTheAsset() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(s.asset(folder + "/" + tagged), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(s.asset(folder + "/" + tagged), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private void assertTags(Dialog d) {
        assertEquals(taggedInfo, text(d, R.id.title_text) + " " + text(d, R.id.artist_text)
            + " " + text(d, R.id.album_text) + " " + text(d, R.id.year_text) + " " + text(d, R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
        // The saved playlist is a single stream row pointing at the host's /stream; the host
        // answers with statusPage.
        s.saved(file, id, "stream", s.host.url("/stream"), "Radio");
        s.host.statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        s.start(1);
        Dialog d = s.info(0);
        // The title field holds the stream name, a blank line and the song; shoutcast_text is
        // built from the listener counts and the bitrate.
        assertEquals("Radio\n\nArtist - Song", text(d, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
            + "Bitrate: 128 kbit/s", text(d, R.id.shoutcast_text));
    }

    @Test
    public void aFailingStatusPageEndsInAToastAndIsRememberedAcrossARotation() throws Exception {
        // statusPage is left unset here, and the track info request ends in the failure toast.
        s.saved(file, id, "stream", s.host.url("/stream"), "Radio");
        s.start(1);
        s.choose(0, R.string.audio_context_menu_track_info);
        s.host.await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        s.rotate(1);
        Dialog d = s.info(0);
        assertEquals("Radio", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        // A single status request after the rotation shows that the failure was remembered and not
        // fetched again. The dialog shows the title alone and no status text.
        assertEquals(1, s.host.statusRequests.get());
    }

    @Test
    public void aRingtoneIsSetThroughThePermissionFlows() {
        AppOpsManager ops = s.host.app.getSystemService(AppOpsManager.class);
        String pkg = s.host.app.getPackageName();
        // Write-settings errored and storage denied make the ringtone go through both flows: the
        // system settings screen first, then the storage request.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        shadowOf(s.host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = s.start(4);

        // The system's write-settings screen first, then the storage request.
        s.choose(row, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + pkg,
            settings.intent.getAction() + " " + settings.intent.getDataString());
        // Write-settings is allowed before the result is delivered, so the screen finds the
        // permission granted when it handles RESULT_OK.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        s.allow();
        s.host.await(() -> title.equals(s.sound(RingtoneManager.TYPE_RINGTONE)));

        // A live stream can't be one.
        s.choose(3, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReExpandsTheSavedPlaylist() throws Exception {
        // The saved playlist holds one asset row, "Old tone". After refresh the list is the four
        // default rows from Tone A to Local stream instead.
        s.saved(file, id, "asset", "c.wav", "Old tone");
        Activity a = s.start(1);
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh runs and collapses once
        // the four rows are in place.
        assertTrue(refresh.isActionViewExpanded());
        s.rows(4);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Tone A", text(s.row(0), R.id.track_title_row));
        assertEquals("Local stream", text(s.row(3), R.id.track_title_row));
    }
}
