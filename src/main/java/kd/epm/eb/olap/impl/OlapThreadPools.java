/*
 * Holds two fixed pools of daemon threads, eight for saving and twelve for querying. The save pool
 * is reached only through OlapThreadPool, which installs the submitter's request context on the
 * worker thread. The query pool is handed out as a plain executor that does not do this.
 */
package kd.epm.eb.olap.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/** OLAP 线程池：保存与查询 */
public class OlapThreadPools {
    private static final ExecutorService SAVE = Executors.newFixedThreadPool(8, daemon("olap-save"));

    private static final ExecutorService QUERY = Executors.newFixedThreadPool(12, daemon("olap-query"));

    public static ExecutorService getFixOlapQueryPool() {
        return QUERY;
    }

    public static OlapThreadPool getOlapSavePool() {
        return OlapThreadPool.SAVE_POOL;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            // All threads of one pool share the same name. Daemon threads do not keep the JVM
            // running at shutdown.
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** 在提交者的请求上下文中运行任务的线程池 */
    public static class OlapThreadPool {
        static final OlapThreadPool SAVE_POOL = new OlapThreadPool(SAVE);

        private final ExecutorService executor;

        OlapThreadPool(ExecutorService executor) {
            this.executor = executor;
        }

        public <T> Future<T> submit(Callable<T> task, RequestContext context) {
            return executor.submit(() -> {
                // Worker threads are reused, so the context is set for each task and reset to null
                // in finally. This leaves no context behind for the next task, even when the task
                // throws.
                RequestContext.set(context);
                try {
                    return task.call();
                } finally {
                    RequestContext.set(null);
                }
            });
        }
    }
}
