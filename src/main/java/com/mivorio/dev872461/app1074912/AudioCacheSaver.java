package com.mivorio.dev872461.app1074912;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the map registered under FILENAME to that file in the app's
 * files dir and broadcasts SAVED; CANCELLED when no map is registered, ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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

    private void send(String what, Intent request) {
        Intent intent = new Intent("com.mivorio.dev872461.app1074912.AudioCacheSaver.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
