/*
 * Builds a three-argument date difference call from start, end and unit in that order, emitting
 * MDX DateDiff(...). It inherits MonthFun's date-argument check.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Arrays;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/** @DateDif(开始日期, 结束日期, 单位)：MDX DateDiff(a,b,单位) */
public class DateDifFun extends MonthFun {

    public DateDifFun(IExpress start, IExpress end, IExpress unit) {
        setArgs(Arrays.asList(start, end, unit));
    }

    @Override
    public String toMdx(Environment env) {
        return "DateDiff(" + mdxArgs(env) + ")";
    }
}
