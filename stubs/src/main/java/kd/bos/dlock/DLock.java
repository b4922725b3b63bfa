/*
 * Stand-in for the host platform's distributed lock (kd.bos.dlock): a named lock within this JVM, not reentrant.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class DLock {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore sem;
    private boolean held;

    private DLock(Semaphore sem) {
        this.sem = sem;
    }

    public static DLock create(String name) {
        return new DLock(LOCKS.computeIfAbsent(name, k -> new Semaphore(1)));
    }

    public void fastMode() {
    }

    public boolean tryLock(long millis) {
        try {
            held = held || sem.tryAcquire(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    public void unlock() {
        if (held) {
            held = false;
            sem.release();
        }
    }
}
