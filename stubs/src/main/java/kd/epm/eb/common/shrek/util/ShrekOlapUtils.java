/*
 * Stand-in for the Shrek engine client's utilities (kd.epm.eb.common.shrek): sandbox cube names.
 */
package kd.epm.eb.common.shrek.util;

public class ShrekOlapUtils {

    /** 沙盘名，由序号决定，不以 CUBE 开头。 */
    public static String getSandboxName(Integer seq) {
        return "SANDBOX_" + (seq == null ? 0 : seq);
    }
}
