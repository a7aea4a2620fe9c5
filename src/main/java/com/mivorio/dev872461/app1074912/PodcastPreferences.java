package com.mivorio.dev872461.app1074912;

import android.content.Context;

/** The audio player settings. The app has one player type and no setting that changes it. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
