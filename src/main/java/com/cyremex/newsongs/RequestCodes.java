/*
 * Hands out request codes from one atomic counter, so concurrent callers get distinct codes.
 */
package com.cyremex.newsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call. */
final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
