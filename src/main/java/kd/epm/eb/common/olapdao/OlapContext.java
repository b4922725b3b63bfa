/*
 * Keeps per-thread analysis and save-event contexts in static ThreadLocals, so later code on the
 * same thread can read them without parameters.
 */
package kd.epm.eb.common.olapdao;

/** 当前线程的取数上下文：分析画布沙盘、保存事件 */
public class OlapContext {
    private static final ThreadLocal<AnalysisContext> ANALYSIS = new ThreadLocal<>();
    private static final ThreadLocal<SaveDataContext> SAVE = new ThreadLocal<>();

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS.get();
    }

    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS.set(context);
    }

    /**
     * Removing the value matters on pooled threads. Without it, a later request that runs on the
     * same thread would still see the old analysis context.
     */
    public static void clearAnalysisContext() {
        ANALYSIS.remove();
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE.get();
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE.set(context);
    }
}
