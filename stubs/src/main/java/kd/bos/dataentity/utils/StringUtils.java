/*
 * Stand-in for the host platform's string helpers (kd.bos.dataentity.utils).
 */
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** 直接连接，无分隔符。 */
    public static String join(Object[] parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) { if (p != null) { sb.append(p); } }
        return sb.toString();
    }
}
