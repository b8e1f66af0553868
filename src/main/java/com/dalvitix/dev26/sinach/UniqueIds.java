/*
 * The counter starts from the clock's low 30 bits, so it begins non-negative with about a billion
 * calls left before Integer.MAX_VALUE; getAndIncrement keeps values distinct across threads.
 */
package com.dalvitix.dev26.sinach;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ on each call, so PendingIntents that differ only in extras stay apart. */
public final class UniqueIds
{
    private static final AtomicInteger next = new AtomicInteger((int)(System.currentTimeMillis() & 0x3FFFFFFF));

    public static int next()
    {
        return next.getAndIncrement();
    }
}
