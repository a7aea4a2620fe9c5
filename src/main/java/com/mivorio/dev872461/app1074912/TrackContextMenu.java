package com.mivorio.dev872461.app1074912;

import android.view.ContextMenu;

/**
 * The playback and download actions of an audio screen's row menu, which the screens handle in
 * onContextItemSelected by these group ids.
 */
final class TrackContextMenu {
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int RESUME = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int RESET_TO_BEGINNING = 18;
    static final int DELETE_DOWNLOAD = 19;

    private TrackContextMenu() {
    }

    /**
     * Play, pause or resume, stop and rewind by the row's state in the player; download, cancel
     * or delete by its state in the cache. The item id is the row index.
     */
    static void addPlaybackAndDownloadItems(ContextMenu menu, Playlist playlist, AudioItem item, int index,
            AudioService audioService, AudioCacheService cacheService) {
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        if (current && audioService.isPlaying()) {
            menu.add(PAUSE, index, 0, R.string.audio_context_menu_pause);
        } else if (current && audioService.isPaused()) {
            menu.add(RESUME, index, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(PLAY, index, 0, R.string.audio_context_menu_play);
        }
        if (current && !audioService.isStopped()) {
            menu.add(STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(RESET_TO_BEGINNING, index, 0, R.string.audio_context_menu_reset_to_beginning);
        }
        if (item.isCacheable() && !item.trackType.isLiveStream()) {
            CacheItem cacheItem = cacheService != null && cacheService.hasItem(item.source)
                    ? cacheService.getCacheItem(item.source) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.cached) {
                menu.add(DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
