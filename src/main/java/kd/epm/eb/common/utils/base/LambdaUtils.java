/*
 * Runs a block of code inside an expression and finds the first match in a collection.
 */
package kd.epm.eb.common.utils.base;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** 让一段代码块以表达式方式使用 */
public class LambdaUtils {
    public static <T> T get(Supplier<T> supplier) {
        return supplier.get();
    }

    public static void run(Runnable runnable) {
        runnable.run();
    }

    /** 第一个满足条件的元素，没有时为 null */
    public static <T> T getTarget(Collection<T> list, Predicate<T> predicate) {
        // A null list gives null, and so does a matching element that is itself null.
        if (list != null) {
            for (T t : list) {
                if (predicate.test(t)) {
                    return t;
                }
            }
        }
        return null;
    }
}
