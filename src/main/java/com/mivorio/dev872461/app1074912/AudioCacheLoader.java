package com.mivorio.dev872461.app1074912;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file from the app's files dir into a new AudioCacheMap, registers it under
 * the file name and broadcasts LOADED; FILE_NOT_FOUND, CANCELLED (no file name) or ERROR
 * otherwise. Every broadcast echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev872461.app1074912.extra.FILENAME");
        if (null == fileName || fileName.isEmpty()) {
            send("CANCELLED", intent);
            return;
        }
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            send("FILE_NOT_FOUND", intent);
            return;
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = new FileInputStream(file)) {
            map.readFrom(in);
        } catch (IOException e) {
            send("ERROR", intent);
            return;
        }
        AudioCacheService.registerMap(fileName, map);
        send("LOADED", intent);
    }

    private void send(String what, Intent request) {
        Intent intent = new Intent("com.mivorio.dev872461.app1074912.AudioCacheLoader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
