/*
 * Renders the current-member function by wrapping the dimension's short number in backquotes and
 * appending .CurrentMember. It reports the name CurrMBR and a single-member return type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/** @CurrMBR[k](维度)：当前单元格在该维度上的成员 */
public class CurrentMemberFun extends SetFun {

    @Override
    public String toMdx(Environment env) {
        return "`" + shortNumber(env.getModelCache(), dimNumber) + "`.CurrentMember";
    }

    @Override
    public String getFunName() {
        return "CurrMBR";
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Member;
    }
}
