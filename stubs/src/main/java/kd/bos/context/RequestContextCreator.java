/*
 * Stand-in for the host platform's context factory (kd.bos.context): copies the current context for worker threads.
 */
package kd.bos.context;

public final class RequestContextCreator {

    private RequestContextCreator() {
    }

    public static RequestContext createForThreadPool() {
        return RequestContext.getOrCreate().copy();
    }
}
