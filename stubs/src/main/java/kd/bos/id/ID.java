/*
 * Stand-in for the host platform's id generator (kd.bos.id): increasing longs, started from the clock so that
 * they stay clear of the small fixed ids of the demo data and of earlier runs.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
