/*
 * Renders the leaf members beneath the inner set by appending .Leaves to its MDX.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;

/** @Relative[k](维度,集合)：集合中成员的明细（叶子）成员 */
public class RelativeFun extends SetFun {

    @Override
    public String toMdx(Environment env) {
        return set.toMdx(env) + ".Leaves";
    }
}
