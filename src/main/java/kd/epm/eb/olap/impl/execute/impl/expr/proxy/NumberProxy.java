/*
 * Tests whether trimmed text is a plain decimal number: an optional leading minus, digits, and an
 * optional fraction after a point.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

/** 数字操作数：-1、1.1 */
public class NumberProxy {

    public static boolean check(String str) {
        // "-1" and "1.1" pass, while "+1", ".5" and "1." fail, since a sign other than minus and a
        // point without digits on both sides are not allowed.
        return str != null && str.trim().matches("^-?\\d+(\\.\\d+)?$");
    }
}
