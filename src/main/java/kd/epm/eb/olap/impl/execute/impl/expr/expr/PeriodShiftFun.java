/*
 * Renders a member shifted by a fixed number of periods. It sets the environment's period shift
 * while the first argument renders, then restores the earlier value.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/** @PeriodShift(成员, n)：成员在向前 n 期（`BP`...Lag(n)）的值 */
public class PeriodShiftFun extends ArgsFun {

    @Override
    protected ToolEnum getTool() {
        return ToolEnum.PeriodShift;
    }

    @Override
    public String toMdx(Environment env) {
        // The shift must be a literal number; any other expression fails with a parse error.
        if (!(args.get(1) instanceof NumberExpr)) {
            throw new ParseException(ParseExceptionCatcher.loadPeriodShift2Error());
        }
        Integer old = env.getPeriodShift();
        // intValueExact throws ArithmeticException for a fraction such as 1.5 or for a value
        // outside int range.
        env.setPeriodShift(((NumberExpr) args.get(1)).getNumber().intValueExact());
        try {
            return args.get(0).toMdx(env);
        } finally {
            // Restoring in finally keeps the shift from leaking into later expressions even when
            // rendering fails.
            env.setPeriodShift(old);
        }
    }
}
