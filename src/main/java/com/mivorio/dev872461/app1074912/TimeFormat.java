package com.mivorio.dev872461.app1074912;

import java.util.Locale;

/** Milliseconds as minutes and seconds, "m:ss": 0 is "0:00", an hour and a second "60:01". */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
