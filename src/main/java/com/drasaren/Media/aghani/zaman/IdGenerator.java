package com.drasaren.Media.aghani.zaman;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Hands out request codes that differ on every call, so PendingIntents made for the same intent
 * are not taken by the system for one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
