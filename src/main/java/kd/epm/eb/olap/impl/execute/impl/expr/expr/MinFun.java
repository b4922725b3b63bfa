package kd.epm.eb.olap.impl.execute.impl.expr.expr;

/** @Min(a,b)：MDX IIF(a &lt;= b, a, b) */
public class MinFun extends MaxFun {

    @Override
    protected String cmp() {
        return "<=";
    }
}
