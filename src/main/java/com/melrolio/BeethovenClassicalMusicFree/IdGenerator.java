package com.melrolio.BeethovenClassicalMusicFree;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one new, so that PendingIntents don't replace each other.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {}

    public static int next()
    {
        // Starts at 1. Ids are new only within one process; the count starts again at 1 when the
        // process does.
        return lastId.incrementAndGet();
    }
}
