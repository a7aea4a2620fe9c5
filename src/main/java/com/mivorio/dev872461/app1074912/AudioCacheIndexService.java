package com.mivorio.dev872461.app1074912;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The common part of the services that read and write AudioCacheService's index files: their
 * broadcasts "<class name>.broadcast.<what>", which echo the request's extras.
 */
abstract class AudioCacheIndexService extends IntentService {

    AudioCacheIndexService(String name) {
        super(name);
    }

    /** Runs in the foreground with the cache's notice, for a service started as a foreground one. */
    final void startForeground(int notificationId) {
        startForeground(notificationId,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    static AudioCacheMap readIndex(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = new FileInputStream(file)) {
            map.readFrom(in);
        }
        return map;
    }

    final void send(String what, Intent request) {
        Intent intent = new Intent(getClass().getName() + ".broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
