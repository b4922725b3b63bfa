/*
 * Tests whether trimmed text is an identifier made of letters, digits and underscores that does
 * not start with a digit.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

/** 词操作数（如 null）：字母开头的标识符 */
public class WordProxy {

    public static boolean check(String str) {
        return str != null && str.trim().matches("^[A-Za-z_][A-Za-z0-9_]*$");
    }
}
