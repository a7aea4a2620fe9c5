package com.mivorio.dev872461.app1074912;

/** Gets a track's tags, or null when none could be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
