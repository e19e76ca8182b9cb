package com.mivorio.dev325277.app455805;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call returns a new one, so two pending intents made in
 * this process never stand for the same one.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
