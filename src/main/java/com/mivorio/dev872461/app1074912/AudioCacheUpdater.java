package com.mivorio.dev872461.app1074912;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service for action SET_DOWNLOADED: marks entry KEY of the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file) downloaded and writes the file. It
 * broadcasts SAVED, CANCELLED when the file has no such entry, or ERROR, echoing the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheIndexService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID);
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
                map = readIndex(file);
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
}
