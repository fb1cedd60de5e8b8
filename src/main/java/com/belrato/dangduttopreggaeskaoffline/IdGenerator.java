/*
 * Hands out increasing int request codes from a process-wide atomic counter, the first being 1001,
 * callable from any thread.
 */
package com.belrato.dangduttopreggaeskaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
