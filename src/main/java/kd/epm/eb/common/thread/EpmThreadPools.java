/*
 * Holds one shared fixed pool of four daemon threads, all named epm-rule-execution, created when
 * the class is loaded and never shut down here.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 线程池 */
public class EpmThreadPools {
    /** 规则执行 */
    public static final ExecutorService RULE_EXECUTION_POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "epm-rule-execution");
        // Daemon threads do not keep the JVM running, so rule tasks still queued at shutdown may
        // not finish.
        t.setDaemon(true);
        return t;
    });
}
