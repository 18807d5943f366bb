/*
 * Counts up from 1 with an AtomicInteger, so concurrent callers each get a distinct code.
 */
package id.pritafen.lagudayakoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
