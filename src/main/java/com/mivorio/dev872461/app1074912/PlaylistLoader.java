package com.mivorio.dev872461.app1074912;

/**
 * Implemented by AudioCacheService. Listener is told of every status change of a cache entry.
 */
public interface PlaylistLoader {

    interface Listener {
        void onStatusChange(String key, CacheItem.CacheState status);
    }
}
