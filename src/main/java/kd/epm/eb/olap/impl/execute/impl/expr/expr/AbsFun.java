/*
 * Absolute value of a single argument. The first argument is written in MDX inside Abs(...) and in
 * Shrek inside abs(...). Because it overrides toShrekString, this function can be used in Shrek,
 * unlike the AbstractFun default.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/** @ABS(e) */
public class AbsFun extends ArgsFun {

    @Override
    public String getFunName() {
        return "ABS";
    }

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.ABS;
    }

    @Override
    public String toMdx(Environment env) {
        // Only argument 0 is read, so any further arguments are not rendered.
        return "Abs(" + arg(env, 0, false) + ")";
    }

    @Override
    public String toShrekString(Environment env) {
        return "abs(" + arg(env, 0, true) + ")";
    }
}
