/*
 * Recognises a date constant by pattern and wraps it in a DateExpr, returning null for anything
 * else.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;

/** 日期常量 yyyy-MM-dd */
public class DateProxy {

    public static DateExpr parse(String str) {
        // The trimmed text must be four digits, a dash, one or two digits, a dash and one or two
        // digits; the month and day ranges are not checked, and the untrimmed string is what
        // DateExpr receives.
        return str != null && str.trim().matches("^\\d{4}-\\d{1,2}-\\d{1,2}$") ? new DateExpr(str) : null;
    }
}
