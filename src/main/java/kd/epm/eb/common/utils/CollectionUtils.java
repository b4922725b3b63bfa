/*
 * Checks that one map includes another while ignoring null values.
 */
package kd.epm.eb.common.utils;

import java.util.Map;

public class CollectionUtils {
    /** part 中值不为空的每一项都在 full 中（空值忽略） */
    public static boolean includeByIgn(Map<?, ?> full, Map<?, ?> part) {
        for (Map.Entry<?, ?> e : part.entrySet()) {
            // A null value in part is skipped; a non-null value fails when full lacks the key or
            // holds another value.
            if (e.getValue() != null && !e.getValue().equals(full.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
