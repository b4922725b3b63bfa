/*
 * Converts loose values to int, with null or blank text giving 0.
 */
package kd.epm.eb.common.utils.convert;

/** 类型转换 */
public class Convert {

    /** 转 int，null 或空为 0 */
    public static int toInt(Object o) {
        if (o == null || o.toString().trim().isEmpty()) {
            return 0;
        }
        // A Number is cut to its int value; other text is trimmed and parsed, and non-numeric text
        // throws NumberFormatException.
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
    }
}
