/*
 * Emits a two-argument maximum as a conditional that picks the larger side. Subclasses change only
 * the comparison operator through cmp.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;

/** @Max(a,b)：MDX IIF(a &gt;= b, a, b) */
public class MaxFun extends ArgsFun {

    protected String cmp() {
        return ">=";
    }

    private String write(Environment env, String iif, boolean shrek) {
        String a = arg(env, 0, shrek), b = arg(env, 1, shrek);
        // Each argument's text appears twice. For example, a=1 and b=x give IIF((1) >= (x), 1, x).
        return iif + "((" + a + ") " + cmp() + " (" + b + "), " + a + ", " + b + ")";
    }

    @Override
    public String toMdx(Environment env) {
        return write(env, "IIF", false);
    }

    @Override
    public String toShrekString(Environment env) {
        return write(env, "if", true);
    }
}
