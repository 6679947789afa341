package com.dranelix.LaguGigiMp3Offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {}

    static int next() {
        return lastCode.incrementAndGet();
    }
}
