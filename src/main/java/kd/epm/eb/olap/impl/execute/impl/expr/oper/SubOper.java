/*
 * Registers "-" as operator number 11 with priority 5, and answers true to isUnion.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

public class SubOper extends AbstractOper {
    public SubOper() {
        super(11, "-", "-", 5);
    }

    @Override
    public boolean isUnion() {
        return true;
    }
}
