package com.ixlerel.dev5495.app60969;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes, so pending intents that differ only in extras stay apart.
 */
public final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int nextCode() {
        return next.getAndIncrement();
    }
}
