package com.mivorio.dev872461.app1074912;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ on every call, so PendingIntents with equal intents stay apart. */
final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
