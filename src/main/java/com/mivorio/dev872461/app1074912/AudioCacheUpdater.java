package com.mivorio.dev872461.app1074912;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service for action SET_DOWNLOADED: marks entry KEY of the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file) downloaded and writes the file. It
 * broadcasts SAVED, CANCELLED when the file has no such entry, or ERROR, echoing the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev872461.app1074912.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
            File file = getFileStreamPath(fileName);
            if (null == map && file.exists()) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = new FileInputStream(file)) {
                    map.readFrom(in);
                }
            }
            if (null == map || !map.hasItem(key)) {
                send("CANCELLED", intent);
                return;
            }
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException e) {
            send("ERROR", intent);
            return;
        }
        send("SAVED", intent);
    }

    private void send(String what, Intent request) {
        Intent intent = new Intent("com.mivorio.dev872461.app1074912.AudioCacheUpdater.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
