package com.mivorio.dev872461.app1074912;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files dir into a new AudioCacheMap, registers it under
 * the file name and broadcasts LOADED; FILE_NOT_FOUND, CANCELLED (no file name) or ERROR
 * otherwise. Every broadcast echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheIndexService {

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
        AudioCacheMap map;
        try {
            map = readIndex(file);
        } catch (IOException e) {
            send("ERROR", intent);
            return;
        }
        AudioCacheService.registerMap(fileName, map);
        send("LOADED", intent);
    }
}
