/*
 * Renders a member's siblings as its MDX path in this function's dimension followed by .Siblings.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;

/** @Sibling[k](维度,`m`)：m 的兄弟成员（含自身） */
public class SiblingFun extends SetFun {

    @Override
    public String toMdx(Environment env) {
        return member.toMdx(env.getModelCache(), dimNumber) + ".Siblings";
    }
}
