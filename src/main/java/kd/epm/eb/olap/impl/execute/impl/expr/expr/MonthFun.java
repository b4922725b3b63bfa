/*
 * Emits a call named by getFunName with its arguments rendered in MDX, and runs the date-argument
 * check; DateDifFun reuses both.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/** @Month(日期)：月份数 */
public class MonthFun extends ArgsFun {

    @Override
    public String toMdx(Environment env) {
        return getFunName() + "(" + mdxArgs(env) + ")";
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        checkDateArgs(env);
    }
}
