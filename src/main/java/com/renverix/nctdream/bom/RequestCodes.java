package com.renverix.nctdream.bom;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents; each call gives a new one, so PendingIntents never replace
 * each other.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so concurrent callers get distinct codes. The first code is 1001.
        return lastCode.incrementAndGet();
    }
}
