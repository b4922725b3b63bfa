/*
 * Registers "<" as operator number 17, a comparison with priority 4.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class LessthanOper extends AbstractOper {
    public LessthanOper() {
        super(17, "<", "<", 4);
    }
}
