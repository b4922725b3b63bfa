/*
 * Registers "<=" as operator number 21, a comparison with priority 4.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class LessEqualOper extends AbstractOper {
    public LessEqualOper() {
        super(21, "<=", "<=", 4);
    }
}
