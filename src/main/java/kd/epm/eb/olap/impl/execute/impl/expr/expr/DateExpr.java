/*
 * Holds a trimmed date literal, renders it as MDX Date("...") and reports a Date return type.
 * Shrek output reuses this MDX through LeafExpr.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/** 日期常量（yyyy-MM-dd） */
public class DateExpr extends LeafExpr {

    public DateExpr(String date) {
        super(date);
    }

    @Override
    public String toMdx(Environment env) {
        return "Date(\"" + name + "\")";
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Date;
    }
}
