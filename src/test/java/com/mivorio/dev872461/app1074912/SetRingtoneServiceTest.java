/*
 * Runs SetRingtoneService synchronously through Robolectric's intent-service controller. An asset
 * track must become the default notification sound, with a MediaStore row and a readable copy. A
 * stream track must be refused, leaving the default ringtone unset. Each outcome is observed as a
 * local broadcast whose action starts with P, and the broadcasts are recorded in arrival order.
 */
package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * This is the prefix shared by the service's extra keys and its broadcast actions. The
     * receiver strips it, so events hold only the suffixes.
     */
    private static final String P = "com.mivorio.dev872461.app1074912.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * handleIntent runs the work on the test thread. Idling the main looper afterwards delivers
     * the local broadcasts that LocalBroadcastManager posts there, before the test asserts.
     */
    private void run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheTrackAndMakesItTheDefaultSoundButNotALiveStream() throws Exception {
        List<String> events = new ArrayList<>();
        // The filter matches both the success action and the failure action, so one list shows
        // their order.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(P.length()));
            }
        }, filter);

        // The asset b.wav from the Audio628974 folder is set as the notification sound.
        run(new AudioItem("b.wav", "Tone B", "", AudioItem.TrackType.ASSET), "Audio628974", RingtoneManager.TYPE_NOTIFICATION);
        // The URI stored in the system setting is queried for its row and opened for its content
        // through the same resolver.
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(notification, null, null, null, null);
                InputStream copy = app.getContentResolver().openInputStream(notification)) {
            assertTrue(row.moveToFirst());
            assertEquals("Tone B", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // The copy's relative path must start with Notifications, which is the collection for
            // TYPE_NOTIFICATION.
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith("Notifications"));
            assertEquals(1644, copy.readAllBytes().length);
        }

        // A stream item is requested as the ringtone, which the service must refuse.
        run(new AudioItem(app.getString(R.string.Audio628974_stream_url), "Local stream", "", AudioItem.TrackType.STREAM),
                "Audio628974", RingtoneManager.TYPE_RINGTONE);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // There is exactly one success followed by one error, matching the order of the two runs.
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), events);
    }
}
