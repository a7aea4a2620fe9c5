package com.mivorio.dev872461.app1074912;

import android.os.Environment;

/**
 * Cache settings. Downloads go to the app's directory on external storage.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
