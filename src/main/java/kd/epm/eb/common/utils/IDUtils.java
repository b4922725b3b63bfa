/*
 * Treats null and 0 alike as an empty id and converts loose values to Long.
 */
package kd.epm.eb.common.utils;

/** id 判断与转换：null 与 0 都算空 */
public class IDUtils {
    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    /** 转为 Long，空值为 0 */
    public static Long toLong(Object obj) {
        if (obj == null || "".equals(obj)) {
            return 0L;
        }
        // A Number is cut to its long value (2.9 gives 2); other values are trimmed and parsed,
        // and non-numeric text throws NumberFormatException.
        return obj instanceof Number ? ((Number) obj).longValue() : Long.valueOf(obj.toString().trim());
    }

    /**
     * Null and 0 compare equal here.
     */
    public static boolean equals(Long a, Long b) {
        return toLong(a).equals(toLong(b));
    }
}
