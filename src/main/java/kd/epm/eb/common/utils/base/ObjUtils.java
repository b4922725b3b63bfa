/*
 * Converts an object to its string form, keeping null as null.
 */
package kd.epm.eb.common.utils.base;

public class ObjUtils {
    public static String getString(Object obj) {
        return obj == null ? null : obj.toString();
    }
}
