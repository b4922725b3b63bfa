/*
 * Combines two ranges dimension by dimension for rule range analysis. union and intersection
 * settle the special forms first and only then merge per dimension over dims.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 范围（维度 -> 成员集）的合并。null 为全范围，空 map 为无数据，{"ignore"} 为不约束（数字、函数）。
 */
public class RangeMapUtils {

    public static Map<String, Set<String>> union(String[] dims, Map<String, Set<String>> a, Map<String, Set<String>> b) {
        if (isIgnore(a) || a != null && a.isEmpty()) {
            // If a is ignore or no data, the result is b, unless b is ignore, in which case a is
            // kept.
            return isIgnore(b) ? a : b;
        }
        if (isIgnore(b) || b != null && b.isEmpty()) {
            return a;
        }
        if (a == null || b == null) {
            return null;
        }
        return merge(dims, a, b, true);
    }

    public static Map<String, Set<String>> intersection(String[] dims, Map<String, Set<String>> a, Map<String, Set<String>> b) {
        // An ignore a, or a full-range a against any b that is not ignore, returns b as is.
        if (isIgnore(a) || a == null && !isIgnore(b)) {
            return b;
        }
        if (b == null || isIgnore(b)) {
            return a;
        }
        if (a.isEmpty() || b.isEmpty()) {
            return new HashMap<>(1);
        }
        return merge(dims, a, b, false);
    }

    private static Map<String, Set<String>> merge(String[] dims, Map<String, Set<String>> a, Map<String, Set<String>> b, boolean union) {
        Map<String, Set<String>> r = new HashMap<>(dims.length);
        // Only dimensions listed in dims reach the result; others in a or b are dropped.
        for (String d : dims) {
            Set<String> x = a.get(d), y = b.get(d);
            if (x == null || y == null) {
                // 一方不约束该维度：并集不约束，交集取另一方
                if (!union && (x != null || y != null)) {
                    r.put(d, new LinkedHashSet<>(x == null ? y : x));
                }
                continue;
            }
            Set<String> s = new LinkedHashSet<>(x);
            if (union) {
                s.addAll(y);
            } else if (s.retainAll(y) && s.isEmpty()) {
                return new HashMap<>(1);
            }
            r.put(d, s);
        }
        // No constrained dimension left means full range.
        return r.isEmpty() ? null : r;
    }

    private static boolean isIgnore(Map<String, Set<String>> m) {
        return m != null && m.size() == 1 && m.containsKey("ignore");
    }
}
