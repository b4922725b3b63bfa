/*
 * Registers "*" as operator number 12 with priority 6, the highest shown.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class MultiplyOper extends AbstractOper {
    public MultiplyOper() {
        super(12, "*", "*", 6);
    }
}
