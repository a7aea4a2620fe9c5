package com.mivorio.dev872461.app1074912;

/**
 * One entry of an AudioCacheMap: whether the file is downloaded, its file name under the cache
 * directory (path), its status and its size.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.path = path;
        item.state = state;
        item.size = size;
        return item;
    }
}
