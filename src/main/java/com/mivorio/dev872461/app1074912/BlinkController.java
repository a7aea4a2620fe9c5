/*
 * Repeats an action on the main looper: each tick runs the action and then schedules itself again
 * 500 ms later, until stop() removes the pending tick.
 */
package com.mivorio.dev872461.app1074912;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second, from start() until stop(). */
final class BlinkController {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        // Clearing any pending tick first keeps a repeated start() from running two tick chains at
        // once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
