/*
 * Offers null-safe string checks and a join.
 */
package kd.epm.eb.common.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Object[] array, char separator) {
        StringBuilder sb = new StringBuilder();
        // A null array gives an empty string; null elements are appended as "null".
        for (int i = 0; array != null && i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }
}
