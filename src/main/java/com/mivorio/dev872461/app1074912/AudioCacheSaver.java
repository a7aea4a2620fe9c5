package com.mivorio.dev872461.app1074912;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the map registered under FILENAME to that file in the app's
 * files dir and broadcasts SAVED; CANCELLED when no map is registered, ERROR when writing fails.
 */
public class AudioCacheSaver extends AudioCacheIndexService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
        if (null == map) {
            send("CANCELLED", intent);
            return;
        }
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeTo(out);
        } catch (IOException e) {
            send("ERROR", intent);
            return;
        }
        send("SAVED", intent);
    }
}
