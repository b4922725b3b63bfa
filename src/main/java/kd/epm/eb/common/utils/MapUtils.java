/*
 * Merges maps of sets and checks that one map is contained in another.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MapUtils {
    /** 把 from 的集合并入 to（同键取并集） */
    public static <K, V> void mergeMap(Map<K, Set<V>> from, Map<K, Set<V>> to) {
        if (from != null) {
            // A null from does nothing; new keys get a LinkedHashSet, so merged members keep
            // insertion order.
            from.forEach((k, v) -> to.computeIfAbsent(k, x -> new LinkedHashSet<>()).addAll(v));
        }
    }

    /** part 的每一项都在 full 中 */
    public static boolean contains(Map<?, ?> part, Map<?, ?> full) {
        for (Map.Entry<?, ?> e : part.entrySet()) {
            // Unlike CollectionUtils.includeByIgn, part comes first here, and a null value must
            // match a key present in full that also maps to null.
            if (!full.containsKey(e.getKey()) || !Objects.equals(full.get(e.getKey()), e.getValue())) {
                return false;
            }
        }
        return true;
    }
}
