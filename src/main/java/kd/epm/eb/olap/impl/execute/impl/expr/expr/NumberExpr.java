/*
 * Numeric constant that writes its trimmed text unchanged to MDX and reports a Numeric type.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;

import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/** 数字常量 */
public class NumberExpr extends LeafExpr {

    public NumberExpr(String number) {
        super(number);
    }

    public BigDecimal getNumber() {
        // Parses the text on each call; text that BigDecimal cannot parse throws
        // NumberFormatException.
        return new BigDecimal(name);
    }

    @Override
    public String toMdx(Environment env) {
        return name;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public boolean checkRightHasNumber() {
        // Marks this expression as containing a number, which IfExpr and other right-side checks
        // pick up.
        return true;
    }
}
