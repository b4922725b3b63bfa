/*
 * Stand-in for the host platform's request context (kd.bos.context): per thread, current user id 1 by default.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** 设为当前线程的上下文（线程池任务用）。 */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    RequestContext copy() {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = currUserId;
        return ctx;
    }
}
