/*
 * Renders a set function as the MDX of its inner set with .Children appended.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;

/** @Children[k](维度,集合)：集合中成员的子成员 */
public class ChildrenFun extends SetFun {

    @Override
    public String toMdx(Environment env) {
        return set.toMdx(env) + ".Children";
    }
}
