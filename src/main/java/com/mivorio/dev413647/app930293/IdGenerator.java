package com.mivorio.dev413647.app930293;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a new one on each call, from 1 up. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
