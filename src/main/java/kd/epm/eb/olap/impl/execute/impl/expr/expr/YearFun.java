package kd.epm.eb.olap.impl.execute.impl.expr.expr;

/** @Year(日期)：年份数 */
public class YearFun extends MonthFun {
}
