/*
 * Each request runs on the IntentService's worker thread: onHandleIntent checks the track,
 * setSound picks the shared folder from the ringtone type and fills the media store row, open
 * supplies the track's bytes, and copy writes them into the folder or the store's new entry. The
 * store's uri is then made the system default for that type. Every request ends with exactly one
 * broadcast, since each failure only leaves the result false.
 */
package com.mivorio.dev872461.app1074912;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and sets it in the system
 * settings. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev872461.app1074912.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra falls back to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A null item, an empty source or a live stream is never copied, so it is answered with
        // ERROR.
        if (item != null && !TextUtils.isEmpty(item.source) && !item.trackType.isLiveStream()) {
            try {
                set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Cannot set " + item.source, e);
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * From Android 10 the media store places the copy in the shared folder itself; before, the
     * copy is written there and its path is added to the media store.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, such as TYPE_ALL, goes to the Ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy is named after the source's last path segment, so "tones/bell.mp3" becomes
        // "bell.mp3".
        String name = Uri.parse(item.source).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means the row was not added: nothing is copied, and the check at 755
            // returns false.
            if (uri != null) {
                copy(open(item, folder), resolver.openOutputStream(uri));
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            // mkdirs failing on a folder that is still missing stops the copy before any file is
            // opened.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The file is written before its path is added to the store, so the new row points at
            // a complete file; a file of the same name in that folder is overwritten.
            copy(open(item, folder), new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The track's bytes: an asset in the playlist's folder, a file, or a web file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        String source = item.source;
        if (item.isAsset()) {
            // An asset is read relative to the playlist's folder when one is given, so folder
            // "tones" and source "bell.mp3" open "tones/bell.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? source : folder + "/" + source);
        }
        if (item.hasWebSource()) {
            return new URL(source).openStream();
        }
        // A "file:" URI is turned into its path; any other source is opened as a plain path.
        return new FileInputStream(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The caller hands over both streams already open, and both are closed here even when
        // reading or writing fails.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
