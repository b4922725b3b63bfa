/*
 * Renders the parent of one member: the member's MDX path in this function's dimension followed by
 * .Parent, with a single-member return type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/** @Parent[k](维度,`m`)：m 的父成员 */
public class ParentFun extends SetFun {

    @Override
    public String toMdx(Environment env) {
        return member.toMdx(env.getModelCache(), dimNumber) + ".Parent";
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }
}
