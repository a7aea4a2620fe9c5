package com.mivorio.dev872461.app1074912;

/**
 * What a stream's status line gives: listeners, stream status (non-zero is online), bitrate and
 * the song playing. empty() is the one "nothing loaded" item, compared by reference.
 */
final class LoadedItem {
    private static final LoadedItem EMPTY = new LoadedItem(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    LoadedItem(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LoadedItem empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
